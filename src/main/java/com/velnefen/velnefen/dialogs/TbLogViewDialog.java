/*
 * Shows a single trackable log: its type, the author's avatar and name, the date, the linked
 * cache, the text with an optional ROT13 toggle, and the attached images. A LogNavigator can step
 * to neighbouring logs. bindView fills the view and starts worker threads for the cache lookup
 * (loadCacheIcon) and the images (loadImages); each posts its result back with runOnUiThread.
 * Tapping a cache that is not stored locally starts a RefreshCache query. The dialog observes the
 * cache code store, and update rebinds the view when a TrackedItemLog change carries a cache with
 * the log's cache id. Observer registration happens in onCreate and onCreateView, and removal in
 * onDestroy.
 */
package com.velnefen.velnefen.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;

import app.cache.db.DatabaseUnavailableException;
import app.cache.model.CacheType;
import app.cache.model.Geocache;
import app.cache.model.LogImage;
import app.cache.model.LogType;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Travelbug;
import app.cache.model.TravelBugLogImage;
import app.cache.model.TravelbugLog;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.state.TrackedItemLog;
import app.cache.util.BbCodeFormatter;
import app.cache.util.BitmapWrapper;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.HtmlText;
import app.cache.util.NetworkChecker;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class TbLogViewDialog extends BaseDialog implements View.OnClickListener, Observer {

    private Travelbug bug;
    /**
     * The log on display; navigation replaces it and then calls bindView again.
     */
    private TravelbugLog log;
    /**
     * Null while the log's cache is not found in the local database; applyCacheInfo and the cache
     * click branch both depend on this.
     */
    private Geocache cacheLog;
    private LogNavigator navigator;
    private TableLayout imageTable;
    /**
     * Holds the most recent image loader; loaders that were started earlier compare themselves
     * against it and drop their results.
     */
    private Thread imageThread;
    private Button decryptButton;
    private Button encryptButton;
    private TextView logText;
    /**
     * Current log text, which may be ROT13-transformed; each bindView resets it to the decoded
     * text.
     */
    private String logContent;

    /**
     * Each method returns null when there is no further log in that direction, and the current log
     * then stays shown.
     */
    public interface LogNavigator {
        TravelbugLog getPreviousLog();
        TravelbugLog getNextLog();
    }

    public static void open(MainActivity activity, Travelbug travelbug, TravelbugLog log, LogNavigator navigator) {
        new TbLogViewDialog().init(activity, travelbug, log, navigator);
    }

    /**
     * Clears the old rows before loading. Replacing imageThread makes any loader still running for
     * a previous log discard its rows.
     */
    private void refreshImages(final TravelbugLog log) {
        this.imageTable.removeAllViews();
        this.imageTable.setShrinkAllColumns(true);
        this.imageTable.setStretchAllColumns(true);
        this.imageThread = new Thread(() -> loadImages(log));
        this.imageThread.start();
    }

    /**
     * Runs on a worker thread. waitForNetwork(false) decides whether missing images may be
     * downloaded. Integer.MAX_VALUE puts no limit on the image count, and bitmaps is filled index
     * by index to match logImages.
     */
    private void loadImages(final TravelbugLog log) {
        if (getActivity() == null) {
            return;
        }

        try {
            final NetworkChecker checker = new NetworkChecker(application);
            final boolean mayDownload = checker.waitForNetwork(false);
            ArrayList<TravelBugLogImage> logImages = log.getLogs(this.database, Integer.MAX_VALUE);
            final ArrayList<BitmapWrapper> bitmaps = new ArrayList<>();
            for (TravelBugLogImage logImage : logImages) {
                BitmapWrapper bitmapWrapper = logImage.getSecondaryImage(mayDownload);
                bitmaps.add(bitmapWrapper);
            }
            final Thread current = Thread.currentThread();
            final Activity host = getActivity();
            if (host != null) {
                host.runOnUiThread(() -> {
                    // After navigating, a newer thread has replaced imageThread, so stale rows
                    // from this thread are not added.
                    if (current == this.imageThread) {
                        addImageRows(logImages, bitmaps);
                    }
                });
            }
        } catch (DatabaseUnavailableException e) {
            DebugLog.logException(TbLogViewDialog.this, e);
        }
    }

    private void refreshAfterPrevious() {
        if (this.log != null && getView() != null) {
            bindView(getView());
        }
    }

    /**
     * Runs on a worker thread started by onPreviousClick; only the rebind is posted to the UI
     * thread. moveToNext works the same way in the other direction.
     */
    private void moveToPrevious() {
        final TravelbugLog previous = this.navigator.getPreviousLog();
        if (previous == null) {
            return;
        }
        this.log = previous;
        final Activity host = getActivity();
        if (host != null) {
            host.runOnUiThread(() -> refreshAfterPrevious());
        }
    }

    private void refreshAfterNext() {
        if (this.log != null && getView() != null) {
            bindView(getView());
        }
    }

    private void moveToNext() {
        final TravelbugLog next = this.navigator.getNextLog();
        if (next == null) {
            return;
        }
        this.log = next;
        final Activity host = getActivity();
        if (host != null) {
            host.runOnUiThread(() -> refreshAfterNext());
        }
    }

    /**
     * A cache id above zero means the log refers to a cache. If that cache is missing locally, the
     * row shows the traditional-cache icon, the code formatted from the numeric id and a "not
     * downloaded" label in the disabled style. Either way the trackable icon is set and the
     * progress bar is hidden.
     */
    private void applyCacheInfo(final ImageView cacheIcon, final TextView cacheName, final TextView cacheId, final Drawable icon) {
        if (this.log.getCacheId() > 0) {
            if (this.cacheLog == null) {
                cacheIcon.setImageResource(CacheType.Traditional.getIconRes());
                cacheName.setText(DateUtils.formatCacheCode((int) this.log.getCacheId()));
                cacheId.setText(R.string.label_not_downloaded);
                TextViewCompat.setTextAppearance(cacheName, R.style.button_text_header_disabled);
                TextViewCompat.setTextAppearance(cacheId, R.style.button_text_header_disabled);
            } else {
                cacheIcon.setImageResource(this.cacheLog.getType().getIconRes());
                cacheName.setText(this.cacheLog.getName());
                cacheId.setText(this.cacheLog.getCode());
                TextViewCompat.setTextAppearance(cacheName, R.style.button_text_header);
                TextViewCompat.setTextAppearance(cacheId, R.style.button_text_header);
            }
            cacheIcon.setVisibility(View.VISIBLE);
            cacheName.setVisibility(View.VISIBLE);
            cacheId.setVisibility(View.VISIBLE);
        }
        else {
            cacheIcon.setVisibility(View.GONE);
            cacheName.setVisibility(View.GONE);
            cacheId.setVisibility(View.GONE);
        }
        setIconDrawable(3, icon);
        if (getView() != null) {
            View el = getView().findViewById(R.id.progressbar_wait);
            el.setVisibility(View.GONE);
        }
    }

    /**
     * Walks both lists by the same index and skips null or invalid bitmaps. Each image row is
     * tagged with its LogImage so onClick can recognise it. Name and description rows are added
     * only when their text is non-empty.
     */
    private void addImageRows(ArrayList<TravelBugLogImage> logImages, ArrayList<BitmapWrapper> bitmaps) {
        for (int index = 0; index < logImages.size(); index++) {
            LogImage logImage = logImages.get(index);
            BitmapWrapper wrapper = bitmaps.get(index);
            if (wrapper != null && wrapper.isValid()) {
                if (getContext() == null) {
                    continue;
                }

                TableRow row = new TableRow(getContext());
                row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                row.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.list_selector_background));
                row.setFocusable(true);
                ImageView imageView = new ImageView(getContext());
                imageView.setImageBitmap(wrapper.getBitmap());
                imageView.setAdjustViewBounds(true);
                // With adjustViewBounds, capping the height at the bitmap's own height keeps the
                // image from being scaled above its natural size.
                imageView.setMaxHeight(wrapper.getHeight());
                imageView.setPadding(5, 5, 5, 5);
                imageView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                imageView.setTag(logImage);
                imageView.setOnClickListener(this);
                row.addView(imageView);

                this.imageTable.addView(row, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

                String name = logImage.getName();

                if (name != null && name.length() > 0) {
                    TableRow nameRow = new TableRow(getContext());
                    nameRow.setGravity(Gravity.CENTER_HORIZONTAL);
                    nameRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                    nameRow.setGravity(Gravity.CENTER_HORIZONTAL);
                    TextView nameText = new TextView(getContext());
                    nameText.setText(name);
                    nameText.setSingleLine(false);
                    nameText.setGravity(Gravity.CENTER_HORIZONTAL);
                    nameRow.addView(nameText);
                    this.imageTable.addView(nameRow, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                }

                String description = logImage.getDescription();

                if (description != null && description.length() > 0) {
                    TableRow descriptionRow = new TableRow(getContext());
                    descriptionRow.setGravity(Gravity.CENTER_HORIZONTAL);
                    descriptionRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                    descriptionRow.setGravity(Gravity.CENTER_HORIZONTAL);
                    TextView descriptionText = new TextView(getContext());
                    descriptionText.setText(description);
                    descriptionText.setSingleLine(false);
                    descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
                    descriptionRow.addView(descriptionText);
                    this.imageTable.addView(descriptionRow, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    /**
     * Runs on a worker thread because waitForNetwork may block. An empty URI means no image could
     * be provided, so nothing is opened.
     */
    private void openLogImage(TravelBugLogImage image) {
        final NetworkChecker checker = new NetworkChecker(activity);
        final boolean mayDownload = checker.waitForNetwork(false);
        String uri = image.getUri(null, mayDownload);
        if (uri.length() > 0) {
            sessionState.openImage(2, image.getLogImageId());
        }
    }

    private void onPreviousClick(View v) {
        new Thread(() -> moveToPrevious()).start();
    }

    private void onNextClick(View v) {
        new Thread(() -> moveToNext()).start();
    }

    /**
     * Runs on a worker thread. It stores cacheLog for the later click handling and decodes the
     * trackable's type icon off the UI thread before posting both to applyCacheInfo.
     */
    private void loadCacheIcon(final ImageView cacheIcon, final TextView cacheName, final TextView cacheId) {
        try {
            this.cacheLog = Geocache.findByCacheId(this.database, (int) this.log.getCacheId());
            final Travelbug travelbug = this.bug;
            final Drawable icon = travelbug.getType().loadIcon(getContext(), false);
            final Activity host = getActivity();
            if (host != null) {
                host.runOnUiThread(() -> applyCacheInfo(cacheIcon, cacheName, cacheId, icon));
            }
        } catch (DatabaseUnavailableException e) {
            DebugLog.logException(TbLogViewDialog.this, e);
        }
    }

    /**
     * Called on first creation, after navigation and after a cache refresh. Each call re-finds
     * imageTable and logText, restarts the cache lookup and the image loading, and resets
     * logContent to the decoded text.
     */
    private void bindView(final View view) {
        LogType type = this.log.getLogType();
        ((ImageView) view.findViewById(R.id.image_type)).setImageResource(type.getIconRes());
        ((TextView) view.findViewById(R.id.text_type)).setText(type.getLabelRes());

        final User user = this.log.getUser();

        final ImageView avatarView = view.findViewById(R.id.image_avatar);
        if (getActivity() != null) {
            final NetworkChecker checker = new NetworkChecker(getActivity());
            final boolean mayDownload = checker.waitForNetwork(false);
            // The avatar download is allowed only when the network check succeeds; the loading
            // itself is asynchronous.
            user.loadAvatarIntoViewAsync(activity, this.database, avatarView, mayDownload);
        }

        ((TextView) view.findViewById(R.id.text_date)).setText(DateUtils.formatDate(this.log.getDateCreated()));
        ((TextView) view.findViewById(R.id.text_user)).setText(user.getDisplayNameHtml(getContext()));
        final ImageView cacheIcon = ((ImageView) view.findViewById(R.id.cache_type));
        final TextView cacheName = ((TextView) view.findViewById(R.id.cache_name));
        final TextView cacheId = ((TextView) view.findViewById(R.id.cache_id));
        this.imageTable = (TableLayout) view.findViewById(R.id.table_images);

        final TableRow row = ((TableRow)view.findViewById(R.id.row_user));
        row.setOnClickListener(this);

        final View cacheContainer = view.findViewById(R.id.layout_current_cache);
        cacheContainer.setOnClickListener(this);

        new Thread(() -> loadCacheIcon(cacheIcon, cacheName, cacheId)).start();

        logText = view.findViewById(R.id.text_logtext);

        logContent = this.log.getDecodedText();
        updateLogText();

        refreshImages(log);
    }

    private void updateLogText() {
        HtmlText.setHtml(getActivity(), logText, logContent);
    }

    /**
     * Must be called before the view exists, because onCreateView reads bug, log and navigator.
     */
    public void init(final MainActivity activity, Travelbug travelbug, TravelbugLog log, LogNavigator navigator) {
        this.bug = travelbug;
        this.log = log;
        this.navigator = navigator;
        show2(activity);
    }

    @Override
    public void onClick(View v) {
        // Image rows carry their LogImage as a tag. The parent row is shown pressed as feedback,
        // and opening runs on a worker thread because openLogImage waits for the network.
        if (v.getTag() instanceof TravelBugLogImage) {
            ((View) v.getParent()).setPressed(true);
            final TravelBugLogImage logImage = (TravelBugLogImage) v.getTag();
            new Thread(() -> openLogImage(logImage)).start();
            return;
        }
        switch (v.getId()) {
            case R.id.row_user:
                v.setBackgroundColor(Color.rgb(255, 156, 1));
                final User user = this.log.getUser();
                sessionState.showUserProfile(user.getId(), 0, false, false);
                dismiss();
                break;
            case R.id.layout_current_cache:
                // When a profile exists and hasFullCallsLeft() returns false, the limits dialog
                // is shown instead of the query. Otherwise one cache is refreshed with at most 3
                // logs and 3 trackable logs. The result arrives through update().
                if (this.cacheLog == null) {
                    UserProfile profile = this.application.getUserProfile();
                    if (profile != null && !profile.hasFullCallsLeft()) {
                        new LimitsDialog().show2(activity);
                        return;
                    }
                    Query query = new Query(QueryType.RefreshCache);
                    query.setSearchType(Query.SearchType.CacheCodes);
                    query.setCacheCodes(DateUtils.formatCacheCode((int) this.log.getCacheId()));
                    query.setMaxLogs(3);
                    query.setMaxTrackableLogs(3);
                    getService().startQuery(query);

                    if (getView() != null) {
                        View el = getView().findViewById(R.id.progressbar_wait);
                        el.setVisibility(View.VISIBLE);
                    }
                } else {
                    sessionState.showCacheDetailsFor(this.cacheLog);
                    dismiss();
                }
                break;
            case R.id.button_decrypt:
                // ROT13 is its own inverse, so both buttons apply the same transform and only swap
                // which button is visible, e.g. "Uryyb" becomes "Hello" and back again.
                this.logContent = BbCodeFormatter.rot13(this.logContent);
                updateLogText();
                decryptButton.setVisibility(View.GONE);
                encryptButton.setVisibility(View.VISIBLE);
                break;
            case R.id.button_encrypt:
                this.logContent = BbCodeFormatter.rot13(this.logContent);
                updateLogText();
                decryptButton.setVisibility(View.VISIBLE);
                encryptButton.setVisibility(View.GONE);
                break;
            case R.id.button_close:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with deleteObserver in onDestroy so the store stops calling update once the
        // dialog is gone.
        this.application.getCacheCodeStore().addObserver(this);
    }

    @Override
    protected boolean useLargeWindow() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        this.application.getCacheCodeStore().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.application.getCacheCodeStore().addObserver(this);

        View view = inflater.inflate(R.layout.travelbuglog_view_dialog, container, false);
        setIconAndTitle(R.drawable.icon_travelbug, bug.getName());

        this.decryptButton = (Button) view.findViewById(R.id.button_decrypt);
        this.encryptButton = (Button) view.findViewById(R.id.button_encrypt);
        this.decryptButton.setOnClickListener(this);
        this.encryptButton.setOnClickListener(this);

        // The decrypt button appears only when "Rot13" occurs after the first character of the raw
        // text; otherwise both buttons stay hidden.
        if (this.log.getText().indexOf("Rot13") > 0) {
            decryptButton.setVisibility(View.VISIBLE);
            encryptButton.setVisibility(View.GONE);
        } else {
            decryptButton.setVisibility(View.GONE);
            encryptButton.setVisibility(View.GONE);
        }

        final Button previousButton = view.findViewById(R.id.button_previous);
        final Button nextButton = view.findViewById(R.id.button_next);

        // Without a navigator or an attached activity there is nowhere to step to, so both
        // navigation buttons are hidden.
        if (this.navigator != null && getActivity() != null) {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            previousButton.setOnClickListener(v -> onPreviousClick(v));
            nextButton.setOnClickListener(v -> onNextClick(v));
        }
        else {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }

        final Button closeButton = (Button) view.findViewById(R.id.button_close);

        closeButton.setOnClickListener(this);

        // Binds the initial log, which also starts the cache lookup and image loading threads.
        bindView(view);

        return view;
    }

    @Override
    public void update(final Observable observable, final Object data) {
        final Activity activity = this.getActivity();
        if (observable == null || getView() == null || activity == null) {
            return;
        }
        if (observable instanceof TrackedItemLog) {
            final TrackedItemLog log = (TrackedItemLog)observable;
            activity.runOnUiThread(new TrackedItemLog.TrackedItemTask(log) {
                @Override
                public void run() {

                    // Take over the refreshed cache that belongs to this log.
                    for (TrackedItemLog.TrackedItemChange change : log.snapshot()) {
                        // Changes are matched to this log by cache id, so changes without an item
                        // or for another cache are skipped. The first match becomes cacheLog and,
                        // while a view exists, triggers one rebind.
                        if (change.item == null) {
                            continue;
                        }
                        if (TbLogViewDialog.this.log.getCacheId() != change.item.getCacheId()) {
                            continue;
                        }

                        TbLogViewDialog.this.cacheLog = change.item;
                        if (TbLogViewDialog.this.getView() != null) {
                            TbLogViewDialog.this.bindView(TbLogViewDialog.this.getView());
                            break;
                        }
                    }

                    if (TbLogViewDialog.this.getView() != null) {
                        View el = TbLogViewDialog.this.getView().findViewById(R.id.progressbar_wait);
                        el.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
}
