/*
 * Shows a large dialog with a travel bug's details (name, description, goal, distance, owners,
 * created date, user count, flags, images and its current cache) and lets the user open owner
 * profiles, the cache or the log list, or create or edit a drop or grab log. show stores the bug
 * and then opens the dialog, so onCreateView can read it. onCreateView fills the text fields at
 * once and starts two background threads: one loads the bug image, event images and current cache
 * and posts populateDetails to the UI thread, the other (loadLogs) scans the logs and posts
 * updateButtons. The dialog is passed as the dismiss listener to the LogEditDialog it opens and
 * re-runs the log scan when that closes, so the buttons follow newly written logs. currentCache
 * and currentLog are written from background threads and read later by onClick.
 */
package com.velnefen.velnefen.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cache.model.TravelBugEvent;
import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;
import app.cache.model.LogImage;
import app.cache.model.LogType;
import app.cache.model.User;
import app.cache.model.Geocache;
import app.cache.db.DatabaseUnavailableException;
import app.cache.model2.MailMarker;
import app.cache.util.BbCodeFormatter;
import app.cache.util.BitmapWrapper;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.HtmlText;
import app.cache.util.NetworkChecker;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.util.ArrayList;

public class TbViewDialog extends BaseDialog implements View.OnClickListener, DialogInterface.OnDismissListener {
	/**
	 * Not read here beyond being handed on to LogEditDialog when a drop or grab log is created or
	 * edited.
	 */
	private MailMarker dataSource;
    private Travelbug travelBug;
    /**
     * Log chosen by loadLogs on a background thread; when non-null, both the drop and grab buttons
     * edit this log instead of creating a new one.
     */
    private TravelbugLog currentLog;
    /**
     * Set by the caller; when true the grab button is shown even if no log allows grabbing.
     */
    private boolean allowGrab;
    private View imagesLayout;
    private TableLayout imagesTable;
    /**
     * Filled by the image-loading thread in onCreateView; stays null until then, so a drop or grab
     * started before loading finishes sends cache id 0.
     */
    private Geocache currentCache;
    private Button dropButton;
    private Button grabButton;

    /**
     * The fields must be set before show2, because onCreateView reads travelBug and allowGrab
     * while building the view.
     */
    public void show(MainActivity activity, MailMarker dataSource, Travelbug travelBug, boolean allowGrab) {
    	this.dataSource = dataSource;
    	this.travelBug = travelBug;
        this.allowGrab = allowGrab;

        show2(activity);
    }

    @Override
    protected boolean useLargeWindow() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Image tiles built in addImageRows carry their event as tag, while rows and buttons carry
        // none, so the tag type separates image clicks from the id-based cases below.
        Object tag = view.getTag();
        if (tag instanceof TravelBugEvent) {
            View parentView = (View) view.getParent();
            // Marks the image's row as pressed for visual feedback before the image is opened.
            parentView.setPressed(true);
            LogImage image = (LogImage) view.getTag();
            
            NetworkChecker networkChecker = new NetworkChecker(activity);
            // The URI depends on whether the network is up; an empty result means there is nothing
            // to open, so the click is ignored.
            String str = image.getUri(null, networkChecker.waitForNetwork(false));
            if (str.length() > 0) {
                sessionState.openImage(1, image.getLogImageId());
            }
            return;
        }

        User displayOwner;
        int id = view.getId();
        if (id == R.id.row_current_owner) {
        	// Tints the tapped row before the dialog is dismissed and the profile opens.
        	view.setBackgroundColor(Color.rgb(255, 156, 1));
        	displayOwner = travelBug.getCurrentOwner();
            sessionState.showUserProfile(displayOwner.getId(), 0, false, false);
            dismiss();
        } else if (id == R.id.row_original_owner) {
        	view.setBackgroundColor(Color.rgb(255, 156, 1));
        	displayOwner = travelBug.getOriginalOwner();
            sessionState.showUserProfile(displayOwner.getId(), 0, false, false);
            dismiss();
        } else if (id == R.id.layout_current_cache) {
        	sessionState.showCacheDetailsFor(currentCache);
            dismiss();
        } else if (id == R.id.button_drop) {
            // No existing log means a new log is written: the last argument is true for a drop and
            // false for a grab, and the cache id falls back to 0 when no current cache has loaded.
            if (currentLog == null) {
                LogEditDialog.showDropTravelBug(activity, dataSource, travelBug, currentCache != null ? currentCache.getCacheId() : 0, true, this);
            }
            else {
                // With an existing log, drop and grab both open the same edit path; this dialog is
                // passed so its onDismiss can reload the logs afterwards.
                LogEditDialog.showEditTravelBugLog(activity, dataSource, travelBug, currentLog, this);
            }
        } else if (id == R.id.button_grab) {
            if (currentLog == null) {
                LogEditDialog.showDropTravelBug(activity, dataSource, travelBug, currentCache != null ? currentCache.getCacheId() : 0, false, this);
            }
            else {
                LogEditDialog.showEditTravelBugLog(activity, dataSource, travelBug, currentLog, this);
            }
        } else if (id == R.id.button_logs) {
            sessionState.showTravelBugLogs(travelBug.getId());
            dismiss();
        } else if (id == R.id.button_close) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.travelbug_view_dialog, container, false);

        setIconAndTitle(R.drawable.icon_travelbug, travelBug.getType().getName());
        // Network state is checked once here and reused by the image thread and the avatar loads,
        // so a connection that appears later does not change what this view fetches.
        NetworkChecker networkChecker = new NetworkChecker(application);
        final boolean networkAvailable = networkChecker.waitForNetwork(false);

       imagesLayout = contentView.findViewById(R.id.layout_images);
       imagesTable = (TableLayout) contentView.findViewById(R.id.table_images);
       final TextView currentCacheTitle = (TextView) contentView.findViewById(R.id.label_title_current_cache);
       final ViewGroup currentCacheDetail = (ViewGroup) contentView.findViewById(R.id.layout_current_cache);

       // The current-cache section starts hidden and is made visible only by populateDetails once
       // a cache has actually loaded.
       currentCacheTitle.setVisibility(View.GONE);
       currentCacheDetail.setVisibility(View.GONE);

        // Without a host activity there is nowhere to post results, so the images and current
        // cache are never loaded and their sections stay as laid out or hidden.
        if (getMainActivity() != null) {
        	 Thread thread = new Thread(() -> {
                 try {
        			Drawable image = travelBug.getImageDrawable(getContext(), networkAvailable, R.drawable.icon_travelbug);
                	 // Integer.MAX_VALUE is passed as the limit so that every image event is
                	 // fetched.
                	 ArrayList<TravelBugEvent> images_ = travelBug.getImages(database, Integer.MAX_VALUE);
                 	ArrayList<BitmapWrapper> imageDrawables = new ArrayList<>();

        			if (images_.size() > 0) {
        				for (TravelBugEvent img : images_) {
        					// Bitmaps are built off the UI thread; the list stays index-aligned
        					// with images_, which addImageRows relies on, and may hold null
        					// entries.
        					BitmapWrapper imgBmp = img.getTertiaryImage(networkAvailable);
        					imageDrawables.add(imgBmp);
        				}
        			}

        			currentCache = travelBug.loadCache(database);
                	// View updates are posted to the UI thread; the captured views were created on
                	// that thread by this method.
                	getMainActivity().runOnUiThread(() -> populateDetails(contentView, image, images_, imageDrawables, currentCacheTitle, currentCacheDetail));
          			
                } catch (Exception ex) {
                    // Any failure while loading leaves the image and cache sections as they were
                    // and is only reported.
                    ErrorReporter.reportExceptionSimple(activity, ex);
                }
        	});
        	thread.start();
        }

        // Each set flag adds its label and a newline; if none is set the text stays empty and
        // setOptionalText hides the flags row.
        StringBuilder flags = new StringBuilder();
        if (getContext() != null) {
            if (travelBug.isAllToBeCollected()) {
                flags.append(getContext().getString(R.string.label_tb_allowed_to_be_collected));
                flags.append("\n");
            }
            if (travelBug.isArchived()) {
                flags.append(getContext().getString(R.string.label_tb_archived));
                flags.append("\n");
            }
        }
        if (travelBug.isInCollection()) {
        	flags.append(getContext().getString(R.string.label_tb_in_collection));
            flags.append("\n");
        }

        setOptionalText(contentView, R.id.label_title_name, R.id.label_name, travelBug.getName());
        setOptionalText(contentView, R.id.label_title_description, R.id.label_description, travelBug.getDescription());
        setOptionalText(contentView, R.id.label_title_goal, R.id.label_goal, travelBug.getGoal());
        String metersStr = DateUtils.formatDistance(travelBug.getMeters(), settings.getDistanceUnit());
        setOptionalText(contentView, R.id.label_title_distance_travelled, R.id.label_distance_travelled, metersStr);
        
        User currentOwner = travelBug.getCurrentOwner();
        TableRow currentOwnerRow = (TableRow) contentView.findViewById(R.id.row_current_owner);
        LinearLayout ownerLayoutView = (LinearLayout) contentView.findViewById(R.id.linear_current_owner);
        // An owner id of 0 is treated as no owner: the title, row and layout are hidden (8 is the
        // value of View.GONE).
        if (currentOwner.getId() != 0) {
            ImageView avatar = (ImageView) contentView.findViewById(R.id.image_current_owner_avatar);
            // The avatar is loaded asynchronously into the view, so the row shows the name first.
            currentOwner.loadAvatarIntoViewAsync(getMainActivity(), database, avatar, networkAvailable);
            
            TextView nameView = (TextView) contentView.findViewById(R.id.text_current_owner_name);
            nameView.setText(currentOwner.getDisplayNameHtml(getContext()));
        }
        else {
        	View titleView = contentView.findViewById(R.id.label_title_current_owner);
            titleView.setVisibility(8);
            currentOwnerRow.setVisibility(8);
            ownerLayoutView.setVisibility(8);
        }

        User originalOwner = travelBug.getOriginalOwner();
        TableRow originalOwnerRow = (TableRow) contentView.findViewById(R.id.row_original_owner);
        // Same rule as for the current owner: id 0 hides the original-owner title and row.
        if (originalOwner.getId() != 0) {
        	ImageView avatar = (ImageView) contentView.findViewById(R.id.image_original_owner_avatar);
        	originalOwner.loadAvatarIntoViewAsync(getMainActivity(), database, avatar, networkAvailable);

        	TextView nameView = (TextView) contentView.findViewById(R.id.text_original_owner_name);
            nameView.setText(originalOwner.getDisplayNameHtml(getContext()));
        }
        else  {
        	View titleView = contentView.findViewById(R.id.label_title_original_owner);
        	titleView.setVisibility(8);
            originalOwnerRow.setVisibility(8);
        }
        
        long createdDate = travelBug.getCreatedDate();
        // A created date of 0 or less becomes an empty string, which hides the row; likewise a
        // user count of 0 hides the user-count row.
        String dateStr = createdDate > 0 ? DateUtils.formatDate(travelBug.getCreatedDate()) : "";
        setOptionalText(contentView, R.id.label_title_created_date, R.id.label_created_date, dateStr);
        String userCountStr = travelBug.getUserCount() > 0 ? DateUtils.formatNumber(travelBug.getUserCount()) : "";
        setOptionalText(contentView, R.id.label_title_usercount, R.id.label_usercount, userCountStr);
        setOptionalText(contentView, R.id.label_title_flags, R.id.label_flags, flags.toString());

        // Find buttons, set click handlers
        Button closeButton = (Button) contentView.findViewById(R.id.button_close);
        // Both buttons are kept in fields because updateButtons sets their visibility later, after
        // loadLogs finishes.
        dropButton = (Button) contentView.findViewById(R.id.button_drop);
        grabButton = (Button) contentView.findViewById(R.id.button_grab);
        Button logsButton = (Button) contentView.findViewById(R.id.button_logs);

        currentOwnerRow.setOnClickListener(this);
        originalOwnerRow.setOnClickListener(this);
        currentCacheDetail.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        dropButton.setOnClickListener(this);
        grabButton.setOnClickListener(this);
        logsButton.setOnClickListener(this);
        
        // Runs after the button fields are assigned, since the posted updateButtons dereferences
        // them.
        refreshLogs();

        return contentView;
    }
    
    private void refreshLogs() {
    	//get logs in background
    	Thread thread = new Thread(() -> loadLogs());
    	thread.start();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Only closing a log editor can change the logs, so only then is the scan repeated.
        if (dialog instanceof LogEditDialog) {
            refreshLogs();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void setOptionalText(View view, int titleViewId, int valueViewId, String value) {
        // Markup is converted first, so a value that formats to empty also hides its row.
        value = BbCodeFormatter.formatMarkup(value);
        TextView valueView = (TextView) view.findViewById(valueViewId);
        // For null or empty values both the title and the value view are hidden, so no empty
        // heading is left behind.
        if (value == null || value.length() == 0) {
            TextView titleView = (TextView) view.findViewById(titleViewId);
            titleView.setVisibility(8);
            valueView.setVisibility(8);
        }
        else {
        	HtmlText.setHtml(getMainActivity(), valueView, value);
        }
    }

    @SuppressWarnings("deprecation")
	private int addImageRows(ArrayList<TravelBugEvent> images, ArrayList<BitmapWrapper> imageDrawables) {
        final int SPACING = 5;
        int imagesAdded = 0;
        Context context = getContext();
        // With no context (dialog detached) nothing is built and 0 is returned, which makes
        // populateDetails hide the images section.
        if (context == null) {
            return 0;
        }

        // Purge table
        imagesTable.removeAllViews();
        imagesTable.setShrinkAllColumns(true);
        imagesTable.setStretchAllColumns(true);

        for (int i = 0; i < images.size(); i++) {
        	TravelBugEvent tbEvt = images.get(i);
            LogImage img = (LogImage)tbEvt;
            BitmapWrapper imageDrawable = imageDrawables.get(i);

            // Entries with a null or invalid bitmap get no rows, yet still add to the count below;
            // for example three events with one bad bitmap give two image tiles and a return value
            // of 3.
            if (imageDrawable != null && imageDrawable.isValid()) {
                TableRow imageRow = new TableRow(getContext());
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                imageRow.setLayoutParams(layoutParams);
                imageRow.setGravity(Gravity.CENTER_HORIZONTAL);
                imageRow.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.list_selector_background));
                imageRow.setFocusable(true);

                ImageView imageView = new ImageView(getContext());
                imageView.setImageBitmap(imageDrawable.getBitmap());
                imageView.setAdjustViewBounds(true);
                // Caps the view at the bitmap's own height so adjustViewBounds does not scale the
                // image up.
                imageView.setMaxHeight(imageDrawable.getHeight());
                imageView.setPadding(SPACING, SPACING, SPACING, SPACING);
                layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(layoutParams);
                // The event stored as tag is what onClick reads to find the image to open.
                imageView.setTag(img);
                imageView.setOnClickListener(this);

                imageRow.addView(imageView);
                imagesTable.addView(imageRow, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                // Each shown image is followed by up to two text rows, its name and then its
                // description, each added only when non-empty.
                String name = img.getName();
                if (name != null && name.length() > 0) {
	                imageRow = new TableRow(getContext());
	                imageRow.setGravity(Gravity.CENTER_HORIZONTAL);
	                layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	                imageRow.setLayoutParams(layoutParams);
	                imageRow.setGravity(Gravity.CENTER_HORIZONTAL);
		
	                TextView imageNameText = new TextView(getContext());
	                imageNameText.setText(name);
	                imageNameText.setSingleLine(false);
	                imageNameText.setGravity(Gravity.CENTER_HORIZONTAL);
	
	                imageRow.addView(imageNameText);
	                imagesTable.addView(imageRow, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                }
                
                name = img.getDescription();
                if (name != null && name.length() > 0) {
	                imageRow = new TableRow(getContext());
	                imageRow.setGravity(Gravity.CENTER_HORIZONTAL);
	                layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	                imageRow.setLayoutParams(layoutParams);
	                imageRow.setGravity(Gravity.CENTER_HORIZONTAL);
	
	                TextView imageNameText = new TextView(getContext());
	                imageNameText.setText(name);
	                imageNameText.setSingleLine(false);
	                imageNameText.setGravity(Gravity.CENTER_HORIZONTAL);
	
	                imageRow.addView(imageNameText);
	                imagesTable.addView(imageRow, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                }
            }

            // Counts every entry in images, shown or not, so the section is hidden only when the
            // list is empty.
            imagesAdded++;
        }

        return imagesAdded;
    }
    
    private void loadLogs() {
    	if (getMainActivity() != null) {
	        // Get the current log (if any)
	        currentLog = null;
	
	        // Cached log lists are dropped so getLogs reads fresh data, such as a log just written
	        // through LogEditDialog.
	        travelBug.clearLogLists();
	        boolean canDrop = false;
	        boolean canGrab = false;
	
	        try {
	            ArrayList<TravelbugLog> logs = travelBug.getLogs(database);
	            // Each log overwrites currentLog, so the last one in list order is the one edited;
	            // drop and visit logs enable the drop button, any other type enables the grab
	            // button.
	            for (TravelbugLog log : logs) {
	                if (log.getLogType() == LogType.DroppedOff) {
	                    // Drop log present
	                    currentLog = log;
	                    canDrop = true;
	                }
	                else if (log.getLogType() == LogType.Visited) {
						currentLog = log;
						canDrop = true;
					}
	                else {
	                    // Grab log present
	                    currentLog = log;
	                    canGrab = true;
	                }
	            }
	        }
	        catch (DatabaseUnavailableException ex) {
	            // If the database is unavailable, the flags stay as set so far and the buttons are
	            // still updated with them.
	            DebugLog.logException(this, ex);
	        }
	        // Copies into final locals so the lambda can capture them.
	        final boolean canGrab2 = canGrab;
	        final boolean canDrop2 = canDrop;
	        MainActivity mainActivity = getMainActivity();
	        // Checked again because the dialog may have been detached while the logs were read.
	        if (mainActivity != null) {
	            mainActivity.runOnUiThread(() -> updateButtons(canDrop2, canGrab2));
	        }
    	}
    }

    private void populateDetails(View view, Drawable image, ArrayList<TravelBugEvent> images, ArrayList<BitmapWrapper> imageDrawables, TextView currentCacheTitle, ViewGroup currentCacheDetail) {
        ImageView imageView = (ImageView) view.findViewById(R.id.image_tb);
        imageView.setImageDrawable(image);

        int imagesAdded = addImageRows(images, imageDrawables);
        // Hides the images title, table and surrounding layout together when there were no image
        // events at all.
        if (imagesAdded == 0) {
            view.findViewById(R.id.label_title_images).setVisibility(View.GONE);
            imagesTable.setVisibility(View.GONE);
            imagesLayout.setVisibility(View.GONE);
        }
        // current cache
        if (currentCache != null) {
            ImageView acImageView = (ImageView) view.findViewById(R.id.cache_type);
            acImageView.setImageResource(currentCache.getType().getIconRes());

            TextView codeView = (TextView) view.findViewById(R.id.cache_id);
            codeView.setText(currentCache.getCode());

            TextView nameView = (TextView) view.findViewById(R.id.cache_name);
            nameView.setText(currentCache.getName());

            currentCacheTitle.setVisibility(View.VISIBLE);
            currentCacheDetail.setVisibility(View.VISIBLE);
        }
    }

    private void updateButtons(boolean canDrop, boolean canGrab) {
        // Set visibility correctly.
        int canDropId = canDrop ? View.VISIBLE : View.GONE;
        dropButton.setVisibility(canDropId);
        
        // Grab is shown when a grab-type log exists or the caller allowed grabbing in show.
        int canGrabId = (canGrab || allowGrab) ? View.VISIBLE : View.GONE;
        grabButton.setVisibility(canGrabId);
    }
}
