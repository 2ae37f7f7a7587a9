/*
 * Shows one waypoint's details as HTML in a WebView created in code, with map, navigation and
 * web-page actions in the options menu. deliver starts a new thread that loads the waypoint from
 * the given bundle or from the last-shown id. That thread updates the waypoint's distance and then
 * posts the HTML rendering to the UI thread. When no waypoint is found, a themed empty page is
 * shown instead. Three stores are observed from onCreate until onDestroy, and update reacts to
 * distance results, finished data tasks and waypoint changes. detailState.waypoint is shared by
 * all these paths and stays null until a load succeeds.
 */
package com.velnefen.velnefen.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import app.cache.model.Country;
import app.cache.model.Waypoint;
import app.cache.model2.MailListener;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.FileUtil;
import app.cache.util.ThemeUtils;
import app.state.ChangeTracker;
import app.state.EmptyStateC;
import app.state.InteractionState;
import app.state.ResultState;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class WayPointDetailFragment extends BaseFragment implements MailListener, Observer {
    private WebView webView;
    private final DetailState detailState = new DetailState();

    /**
     * evaluateJavascript needs API level 19, which is why the lint check is suppressed.
     */
    @SuppressLint("NewApi")
    private void evaluateJs(String js, ValueCallback<String> callback) {
        this.webView.evaluateJavascript(js, callback);
    }

    /**
     * The view passed in only supplies the context for building the HTML, and a null view loads
     * nothing. Loading the HTML is posted to the UI thread. If building the HTML throws an
     * IOException, it is only logged and the page stays as it was.
     */
    private void loadDetails(WebView view) {
        if (view == null) {
            return;
        }
        try {
            String details = this.detailState.waypoint.buildDetailsHtml(view.getContext());
            this.getMainActivity().runOnUiThread(() -> this.loadHtml(details));
        }
        catch (IOException e) {
            DebugLog.logException(this, e);
        }
    }

    private void loadHtml(String html) {
        if (this.webView != null) {
            // Relative references in the page resolve against this custom-scheme base. Only the
            // map link is acted on, in shouldOverrideUrlLoading.
            this.webView.loadDataWithBaseURL("velnefen://www.geoapp.example/", html, "text/html", "utf-8", "");
        }
    }

    private void reloadDetails() {
        this.loadDetails(this.webView);
    }

    /**
     * Runs on the thread started by deliver, so database reads happen off the UI thread and all
     * WebView work is posted with runOnUiThread. The bundle is tried first, then the last-shown id
     * from settings, and if both give nothing the empty page is posted.
     */
    private void loadWaypoint(Bundle params) {
        try {
            this.detailState.waypoint = Waypoint.fromBundle(this.database, params);
            if (this.detailState.waypoint == null) {
                this.detailState.waypoint = Waypoint.findById(this.database, this.settings.getWptDetailsLastId());
                if (this.detailState.waypoint == null) {
                    this.getMainActivity().runOnUiThread(() -> this.showEmptyPage());
                    return;
                }
            }
            // Applies the current location code so the rendered distance is up to date.
            long currentTime = this.app.getLastLocationCode();
            this.detailState.waypoint.updateDistance(currentTime);
            this.getMainActivity().runOnUiThread(() -> this.reloadDetails());
        }
        catch (Exception e) {
            ErrorReporter.reportException(this.getMainActivity(), this.app, e);
        }
    }

    /**
     * Re-renders only after the observed task has stopped and a waypoint is loaded.
     */
    private void onDataChanged(InteractionState task) {
        if (this.isUnavailable()) {
            return;
        }
        if (task.isStopped() && this.detailState.waypoint != null) {
            this.loadDetails(this.webView);
        }
    }

    private void showEmptyPage() {
        // Returns early without an activity because reading the raw resource needs it.
        if (this.getMainActivity() == null) {
            return;
        }
        try {
            String html = FileUtil.readRawResource(this.getMainActivity(), R.raw.details_empty);
            // The raw template is a format string. It is filled with the flag images and then
            // given the theme styles.
            html = String.format(html, Country.buildFlagImages());
            html = ThemeUtils.injectStyles(this.getContext(), html);
            this.webView.loadDataWithBaseURL("fake://dagnabbit/would/somebody/explain/the/need/for/this", html, "text/html", "utf-8", "");
        }
        catch (IOException e) {
            DebugLog.logException(this, e);
        }
    }

    private void updateDistance() {
        // Replaces only the distance element of the loaded page through JavaScript, without
        // rebuilding the HTML.
        this.evaluateJs("document.getElementById('distance').innerHTML='" + this.detailState.waypoint.getDistanceText() + '\'', null);
    }

    @Override
    public void stopWork() {
        // The argument true also removes the WebView's disk cache, and this happens before the
        // base class stops work.
        this.webView.clearCache(true);
        super.stopWork();
    }

    @Override
    public void startWork() {
        super.startWork();
        // Passes no bundle, so loading falls back to the last-shown id whenever fromBundle gives
        // no waypoint.
        this.deliver(null);
    }

    @Override
    public void deliver(Bundle params) {
        if (!this.isLoaded() || this.getMainActivity() == null) {
            return;
        }
        // Each call starts a new thread.
        new Thread(() -> this.loadWaypoint(params)).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.getView() == null) {
            return;
        }
        this.deliver(this.getArguments());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These three registrations are paired with the removals in onDestroy.
        this.app.getWaypointStore().addObserver(this);
        this.app.getImageStore().addObserver(this);
        this.app.getFilterStore().addObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Only on the details tab is the menu cleared and the details menu inflated.
        if (this.navigator != null && this.navigator.isDetailsTab()) {
            menu.clear();
            inflater.inflate(R.menu.details_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint(value={"NewApi"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The WebView is the entire fragment view, so getView returns it. The destroy methods rely
        // on this to decide whether to release it.
        this.webView = new WebView(this.getContext());
        WebSettings settings = this.webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setAllowFileAccess(true);
        // Zoom setting 1 gives 80 percent text, 3 gives 120 and 4 gives 140. Any other value, such
        // as 2, gives 100.
        switch (this.settings.getCacheDetailsZoom()) {
            case 1: {
                settings.setTextZoom(80);
                break;
            }
            case 3: {
                settings.setTextZoom(120);
                break;
            }
            case 4: {
                settings.setTextZoom(140);
                break;
            }
            default: {
                settings.setTextZoom(100);
            }
        }
        // The client holds this fragment only through a weak reference.
        this.webView.setWebViewClient(new DetailWebViewClient(this));
        // Style 0 is View.SCROLLBARS_INSIDE_OVERLAY.
        this.webView.setScrollBarStyle(0);
        this.webView.setBackgroundColor(ThemeUtils.getAttrValue(this.getContext(), R.attr.workspace_solid_color));
        return this.webView;
    }

    @Override
    public void onDestroy() {
        if (this.app != null) {
            this.app.getWaypointStore().deleteObserver(this);
            this.app.getImageStore().deleteObserver(this);
            this.app.getFilterStore().deleteObserver(this);
        }
        // Setting webView to null makes later loadHtml calls do nothing.
        if (this.getView() != null) {
            this.webView.setWebViewClient(null);
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (this.getView() != null) {
            this.webView.setWebViewClient(null);
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (!this.isLoaded() || !this.isReady2()) {
            return super.onOptionsItemSelected(item);
        }
        int id = item.getItemId();
        if (id == R.id.menu_details_displaymap) {
            this.toolbarHelper.showWaypoint(this.detailState.waypoint);
            return true;
        }
        if (id == R.id.menu_details_navigate) {
            this.toolbarHelper.navigateToWaypoint(this.detailState.waypoint);
            return true;
        }
        if (id == R.id.menu_details_gotourl) {
            // The public page is addressed by the waypoint code and opened by any app that handles
            // a VIEW intent.
            String url = "https://coord.info/" + this.detailState.waypoint.getCode();
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            this.startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @SuppressLint(value={"NewApi"})
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        if (this.isReady2()) {
            // true while the service is already navigating to this waypoint
            boolean isDB = false;
            MainService mainService = this.getService();
            if (mainService != null && mainService.hasQueryText() && this.detailState != null && this.detailState.waypoint != null && mainService.getQueryText().equals(this.detailState.waypoint.getCode())) {
                isDB = true;
            }
            if (this.navigator.isDetailsTab()) {
                this.updateMenu(menu, R.id.menu_details_displaymap, true, false);
                this.updateMenu(menu, R.id.menu_details_navigate, true, false);
                // The go-to-URL item is enabled only when a waypoint is loaded and its URL is not
                // empty.
                this.updateMenu(menu, R.id.menu_details_gotourl, this.detailState != null && this.detailState.waypoint != null && this.detailState.waypoint.getUrl().length() > 0, false);
                // Navigate is set a second time, now from isDB, after the unconditional call
                // above.
                this.updateMenu(menu, R.id.menu_details_navigate, !isDB, false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void update(Observable observable, Object data) {
        Activity activity = this.getMainActivity();
        if (observable == null || this.isUnavailable() || this.getView() == null || activity == null) {
            return;
        }
        // ResultState is ignored unless the service is active. While the result is not complete,
        // its size goes to the waypoint's updateDistance and the distance text is patched in
        // place.
        if (observable instanceof ResultState) {
            if (!this.isServiceActive()) {
                return;
            }
            ResultState result = (ResultState)observable;
            activity.runOnUiThread(new ChangeTracker.ChangeTask(result){

                @Override
                public void run() {
                    if (WayPointDetailFragment.this.isUnavailable()) {
                        return;
                    }
                    ResultState state = (ResultState)this.owner;
                    if (!state.isCompleted() && WayPointDetailFragment.this.detailState.waypoint != null) {
                        WayPointDetailFragment.this.detailState.waypoint.updateDistance(state.getSize());
                        WayPointDetailFragment.this.updateDistance();
                    }
                }
            });
        }
        else if (observable instanceof InteractionState) {
            InteractionState task = (InteractionState)observable;
            // onDataChanged runs on the UI thread and re-renders once the task has stopped.
            activity.runOnUiThread(() -> this.onDataChanged(task));
        }
        else if (observable instanceof EmptyStateC) {
            EmptyStateC changes = (EmptyStateC)observable;
            activity.runOnUiThread(new ChangeTracker.ChangeTask(changes){

                @Override
                public void run() {
                    if (WayPointDetailFragment.this.isUnavailable()) {
                        return;
                    }
                    // An insert or update opens the details for the change position. A delete of
                    // the waypoint being shown opens the details with id 0.
                    for (ChangeTracker.Change change : this.snapshot) {
                        if (change.isInsert() || change.isUpdate()) {
                            WayPointDetailFragment.this.toolbarHelper.showWaypointDetail(change.getPosition(), false);
                            continue;
                        }
                        if (!change.isDelete() || WayPointDetailFragment.this.detailState.waypoint == null || change.getPosition() != WayPointDetailFragment.this.detailState.waypoint.getWpId()) continue;
                        WayPointDetailFragment.this.toolbarHelper.showWaypointDetail(0, false);
                    }
                }
            });
        }
    }

    @Override
    public void notifyStatus(boolean open) {
    }

    private static class DetailState {
        private Waypoint waypoint;

        private DetailState() {
        }
    }

    private static class DetailWebViewClient
    extends WebViewClient {
        WeakReference<WayPointDetailFragment> fragmentRef;

        DetailWebViewClient(WayPointDetailFragment frag) {
            this.fragmentRef = new WeakReference<WayPointDetailFragment>(frag);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            WayPointDetailFragment frag = this.fragmentRef.get();
            if (frag == null) {
                return false;
            }
            try {
                if (url.startsWith("velnefen://map")) {
                    frag.toolbarHelper.showWaypoint(frag.detailState.waypoint);
                    return true;
                }
            }
            catch (Exception e) {
                ErrorReporter.reportExceptionWithTitle(frag.getMainActivity(), frag.app, "CacheDetailActivity", e);
            }
            return true;
        }
    }

}
