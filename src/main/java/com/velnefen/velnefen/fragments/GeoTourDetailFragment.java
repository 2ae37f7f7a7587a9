/*
 * Shows the details of one geotour as HTML in a WebView, loaded from the local database and
 * refreshed when data changes. deliver, called from onActivityCreated and startWork, starts a
 * thread running loadFromBundle, which picks the tour from the "geotour_id" argument or from the
 * last id stored in settings, keeps it in tourHolder and calls loadDetailsAsync. That starts a
 * DetailsTask, which renders the tour to HTML in the background and loads it into webView in its
 * post step; when no tour is found, showEmptyContent loads a bundled empty page instead. As an
 * observer, update reloads the tour when a change log reports an update to the shown tour or a
 * session reports OK for GetGeoTourCaches. The options menu refreshes the tour through the
 * service, shows its caches or map, or opens its web page.
 */
package com.velnefen.velnefen.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import api.parser.ApiMethod;
import api.parser.HttpStatus;
import app.cache.db.DatabaseUnavailableException;
import app.cache.model2.MailListener;
import app.cache.model.Country;
import app.cache.model.Event;
import app.cache.model.Geocache;
import app.cache.model.Geotour;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.state.ChangeLogStub;
import app.state.ChangeTracker;
import app.state.SessionState;
import app.cache.util.BackgroundTask;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.FileUtil;
import app.cache.util.NetworkChecker;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.activities.TabNavigator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class GeoTourDetailFragment extends BaseFragment implements MailListener, Observer {
        /**
         * Holds the current tour; loadTour and loadFromBundle replace it on worker threads, while
         * the menu, observer tasks and DetailsTask read it, and onActivityCreated clears it before
         * a new delivery.
         */
        private final TourHolder tourHolder = new TourHolder();
        /**
         * DetailsTask holds this both while building the HTML and while loading it into webView,
         * so those two steps never overlap.
         */
        private final Object lock = new Object();
        /**
         * Created in onCreateView and destroyed and set to null in onDestroyView; DetailsTask
         * checks for null before using it.
         */
        private WebView webView;

        /**
         * Synchronized on the fragment, so calls from the loading threads start tasks one at a
         * time; it does nothing when there is no tour or no activity.
         */
        private synchronized void loadDetailsAsync() {
                if (tourHolder.tour == null)
                        return;
                if (getActivity() == null)
                        return;

                new DetailsTask(this).execute(getActivity());

        }

        /**
         * Runs the database read on a new thread because it is called from observer tasks that run
         * on the UI thread.
         */
        private void loadTourAsync(final int geotourId) {
                new Thread(() -> loadTour(geotourId)).start();
        }

        private void loadTour(int geotourId) {
                try {
                        // A null result starts no task, so the page already shown stays in place.
                        tourHolder.tour = Geotour.findById(database, geotourId);
                        if (tourHolder.tour != null) {
                                loadDetailsAsync();
                        }
                } catch (DatabaseUnavailableException ex) {
                        ErrorReporter.reportException(getActivity(), app, ex);
                }
        }

        /**
         * Runs on a worker thread from deliver. The tour is chosen in this order: the "geotour_id"
         * argument, then the tour already held, then settings.getGeoTourDetailsLastId, where 0
         * means none. For example, with no arguments, no held tour and a stored id of 0, the tour
         * stays null and the empty page is shown.
         */
        private void loadFromBundle(Bundle arguments) {
                try {

                        if (arguments != null && arguments.containsKey("geotour_id")) {

                                int geoTourId = arguments.getInt("geotour_id");
                                // A held tour with the same id is reused without another database
                                // read.
                                if (tourHolder.tour == null || geoTourId != tourHolder.tour.getGeotourId()) {
                                        tourHolder.tour = Geotour.findById(database, geoTourId);
                                        if (tourHolder.tour == null) {
                                                Activity activity = getActivity();
                                                if (activity != null)
                                                        activity.runOnUiThread(this::showEmptyContent);
                                                return;
                                        }
                                }
                        } else {

                                if (tourHolder.tour == null) {

                                        int gid = settings.getGeoTourDetailsLastId();
                                        if (gid != 0) {
                                                tourHolder.tour = Geotour.findById(database, gid);
                                        }
                                }
                                if (tourHolder.tour == null) {
                                        Activity activity = getActivity();
                                        if (activity != null)
                                                activity.runOnUiThread(this::showEmptyContent);
                                        return;
                                }
                        }

                        MainService service = getService();
                        if (service != null) {
                                // The distance is only refreshed when a service is available;
                                // otherwise the tour keeps its earlier value.
                                tourHolder.tour.updateDistance(service.getLastLocationCode());
                        }

                        loadDetailsAsync();

                } catch (DatabaseUnavailableException ex) {
                        // Database failures here are logged through Event.logError and the page is
                        // left as it is.
                        Event.logError(app, ex);
                }
        }

        /**
         * Fills the details_empty raw HTML with Country.buildFlagImages through String.format,
         * adds theme styles, and loads it with the same base URL that DetailsTask uses. It must
         * run on the UI thread.
         */
        private void showEmptyContent() {
                if (getActivity() != null) {
                        try {
                                String html = FileUtil.readRawResource(getActivity(), R.raw.details_empty);
                                html = String.format(html, Country.buildFlagImages());
                                html = ThemeUtils.injectStyles(getContext(), html);
                                this.webView.loadDataWithBaseURL("app://details.example/", html, "text/html", "utf-8", "");
                        } catch (IOException ex) {
                                ErrorReporter.reportExceptionSimple(getActivity(), ex);
                        }
                }
        }

        @Override
        public void stopWork() {
                // clearCache(true) also removes the WebView's cached files on disk.
                webView.clearCache(true);
                super.stopWork();
        }

        @Override
        public void startWork() {
                super.startWork();
                // With no tour, deliver(null) falls back to the last id stored in settings; with a
                // tour, only its distance is updated and the page is not rendered again.
                if (tourHolder.tour == null) {

                        deliver(null);
                } else {
                        tourHolder.tour.updateDistance(app.getLastLocationCode());
                }
        }

        @Override
        public void deliver(final Bundle data) {
                // Deliveries that arrive before the fragment is loaded or while it has no activity
                // are dropped.
                if (!isLoaded() || getActivity() == null)
                        return;
                // Database access runs off the UI thread.
                new Thread(() -> loadFromBundle(data)).start();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);

                if (getView() != null) {
                        // Clearing first forces loadFromBundle to read the tour again, instead of
                        // reusing one held from an earlier view.
                        tourHolder.clear();
                        deliver(getArguments());
                }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                Geocache.loadFilters(settings);
                Geocache.loadUnits(settings);
                // These two registrations are undone in onDestroy.
                app.getRouteStore().addObserver(this);
                app.getTrackableStore().addObserver(this);
        }

        @Override
        public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

                // The menu is only replaced with details_menu while the details tab is current.
                if (navigator != null && navigator.isDetailsTab()) {
                        menu.clear();
                        inflater.inflate(R.menu.details_menu, menu);
                }
                super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                super.onCreateView(inflater, container, savedInstanceState);

                // A new WebView is made on each view creation, and onDestroyView destroys it.
                this.webView = new WebView(getContext());

                // The client holds the fragment through a weak reference.
                webView.setWebViewClient(new DetailsWebClient(this));
                webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                // Pages reach the bridge through the JavaScript global named "VelneFen".
                webView.addJavascriptInterface(new JsBridge(this), "VelneFen");
                webView.setBackgroundColor(ThemeUtils.getAttrValue(getContext(), R.attr.workspace_solid_color));

                WebSettings settings = webView.getSettings();
                settings.setSupportZoom(true);
                settings.setJavaScriptEnabled(true);

                settings.setLoadsImagesAutomatically(true);

                // LOAD_NO_CACHE makes the WebView fetch page resources from the network instead of
                // its cache.
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);

                return webView;

        }

        @Override
        public void onDestroy() {
                if (app != null) {
                        app.getRouteStore().deleteObserver(this);
                        app.getTrackableStore().deleteObserver(this);
                }
                super.onDestroy();

        }

        @Override
        public void onDestroyView() {
                if (getView() != null) {
                        this.webView.setWebViewClient(null);
                        this.webView.destroy();
                        this.webView = null;
                }
                super.onDestroyView();
        }

        @Override
        public void onLowMemory() {
                if (webView != null)
                        webView.freeMemory();
                super.onLowMemory();
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
                // Without a loaded, ready fragment and a current tour, every item goes to the
                // superclass.
                if (!isLoaded() || !isReady2() || tourHolder.tour == null) {
                        return super.onOptionsItemSelected(item);
                }
                Query query;

                int id = item.getItemId();

                if (id == R.id.menu_details_refresh) {

                        // A refresh query starts only when isQueryBlocked is false and getService
                        // returns a service.
                        if (!app.isQueryBlocked(getActivity()) && getService() != null) {
                                query = new Query(QueryType.GetGeoTour);
                                query.setUrl(tourHolder.tour.getReferenceCode());
                                getService().startQuery(query);
                        }
                        return true;
                }

                // The tour's caches are shown directly only when all of them are stored locally
                if (id == R.id.menu_details_show_caches) {
                        // For example, a cache count of 12 against 12 geocaches shows them at
                        // once; 12 against 9, or a count of 0, asks to fetch them first.
                        if (tourHolder.tour.getCacheCount() > 0 && tourHolder.tour.getCacheCount() == tourHolder.tour.getGeocacheCount()) {
                                toolbarHelper.showGeoTourCaches(tourHolder.tour);
                        } else {
                                toolbarHelper.confirmFetchGeoTourCaches(tourHolder.tour);
                        }
                        return true;
                }

                if (id == R.id.menu_details_show_map) {
                        // Same test as above, but the cache list is loaded from the database for
                        // the map.
                        if (tourHolder.tour.getCacheCount() > 0 && tourHolder.tour.getCacheCount() == tourHolder.tour.getGeocacheCount()) {
                                toolbarHelper.loadCacheListAsync(database, tourHolder.tour);
                        } else {
                                toolbarHelper.confirmFetchGeoTourCaches(tourHolder.tour);
                        }
                        return true;
                }

                if (id == R.id.menu_details_gotourl) {
                        String url = tourHolder.tour.getUrl();
                        // The tour URL is opened in whatever activity handles ACTION_VIEW.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                }
                // Consumed with no further action.
                if (id == R.id.menu_details_more) {

                        return true;
                }

                return super.onOptionsItemSelected(item);

        }

        @Override
        public void onPause() {
                super.onPause();

        }

        @Override
        @TargetApi(11)
        public void onPrepareOptionsMenu(@NonNull Menu menu) {
                // updateMenu is only called for the three items when the fragment is ready, the
                // details tab is current and a tour is loaded.
                if (isReady2() && navigator.isDetailsTab() && tourHolder.tour != null) {
                        updateMenu(menu, R.id.menu_details_refresh, true, true);
                        updateMenu(menu, R.id.menu_details_show_caches, true, true);
                        updateMenu(menu, R.id.menu_details_show_map, true, true);
                }
                super.onPrepareOptionsMenu(menu);
        }

        @Override
        public void onResume() {
                super.onResume();

        }

        @Override
        public void onStart() {
                super.onStart();

        }

        @Override
        public void update(Observable observable, Object data) {
                // The observable may notify on any thread, so all work is moved onto the UI
                // thread, and nothing happens once the fragment has no activity.
                final Activity activity = getActivity();

                if (activity == null)
                        return;
                if (observable instanceof ChangeLogStub) {
                        final ChangeLogStub log = (ChangeLogStub) observable;

                        activity.runOnUiThread(new ChangeTracker.ChangeTask(log) {
                                @Override
                                public void run() {

                                        // The first update whose position equals the shown tour's
                                        // id triggers a single reload, and break stops any further
                                        // ones.
                                        for (ChangeTracker.Change change : snapshot) {
                                                // Read again on each pass because worker threads can
                                                // replace the tour.
                                                Geotour tour = tourHolder.tour;
                                                if (tour != null && change.isUpdate() && change.getPosition() == tour.getGeotourId()) {
                                                        loadTourAsync(tour.getGeotourId());
                                                        break;
                                                }
                                        }
                                }
                        });
                } else if (observable instanceof SessionState) {
                        final SessionState state = (SessionState) observable;
                        // Read as told: when the task runs, the next call (the limits after the
                        // tour's caches) may have moved the session on
                        final ApiMethod phase = state.getPhase();
                        // Phase and status are read here on the notifying thread, not when the
                        // task runs.
                        final HttpStatus status = state.getStatus();

                        activity.runOnUiThread(new ChangeTracker.ChangeTask(state) {
                                @Override
                                public void run() {
                                        // The fragment may have become unavailable or detached
                                        // before this task runs.
                                        if (GeoTourDetailFragment.this.isUnavailable())
                                                return;
                                        if (GeoTourDetailFragment.this.getActivity() == null)
                                                return;

                                        // Only a successful GetGeoTourCaches call reloads the tour
                                        // from the database.
                                        if (status == HttpStatus.OK) {
                                                if (phase == ApiMethod.GetGeoTourCaches && tourHolder.tour != null) {
                                                        loadTourAsync(tourHolder.tour.getGeotourId());
                                                }
                                        }
                                }
                        });

                }

        }

        @Override
        public void notifyStatus(final boolean isReady) {

        }

        /**
         * Handles every link the page opens: with a tour shown, the URL goes to an external
         * ACTION_VIEW activity and the WebView stays where it is; otherwise returning false lets
         * the WebView load it. The weak reference does not keep the fragment reachable.
         */
        private static class DetailsWebClient extends WebViewClient {
                WeakReference<GeoTourDetailFragment> fragmentRef;

                DetailsWebClient(GeoTourDetailFragment fragment) {
                        fragmentRef = new WeakReference<>(fragment);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();

                        GeoTourDetailFragment fragment = fragmentRef.get();
                        if (fragment == null || fragment.tourHolder.tour == null) {
                                return false;
                        }
                        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                }
        }

        /**
         * Holds the fragment weakly, so a task that finishes after the fragment is gone skips its
         * work.
         */
        private static class DetailsTask extends BackgroundTask<Void, Void, String> {
                NetworkChecker prefs;
                private final WeakReference<GeoTourDetailFragment> fragmentRef;

                DetailsTask(GeoTourDetailFragment fragment) {
                        fragmentRef = new WeakReference<>(fragment);
                        if (fragment.getActivity() != null) {

                                prefs = new NetworkChecker(fragment.getActivity());
                        }
                }

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected String doInBackground(Void... params) {
                        // Stays empty when the fragment, its WebView, its tour or its activity is
                        // gone.
                        String text = "";
                        GeoTourDetailFragment fragment = fragmentRef.get();
                        if (fragment != null && !fragment.isUnavailable() && fragment.webView != null && fragment.tourHolder.tour != null && fragment.getActivity() != null) {
                                synchronized (fragment.lock) {

                                        // The result of this network check is passed to toHtml as
                                        // its online flag.
                                        boolean online = new NetworkChecker(fragment.getActivity()).waitForNetwork(false);

                                        text = fragment.tourHolder.tour.toHtml(fragment.getContext(), fragment.settings, online);
                                }
                        }
                        return text;
                }

                @Override
                protected void onPostExecute(String result) {
                        GeoTourDetailFragment fragment = fragmentRef.get();
                        if (fragment == null || fragment.isUnavailable() || fragment.webView == null)
                                return;
                        synchronized (fragment.lock) {
                                try {

                                        WebSettings settings = fragment.webView.getSettings();

                                        // Network images are blocked when the check reports no
                                        // network.
                                        boolean disableNetworkImages = !prefs.waitForNetwork(false);
                                        settings.setBlockNetworkImage(disableNetworkImages);
                                        // Text size setting levels 1..4 map to zoom percentages
                                        int CacheDiv = fragment.settings.getCacheDetailsZoom();
                                        // For example, level 3 gives 120 percent, and any value
                                        // outside 1..4 gives 100.
                                        switch (CacheDiv) {

                                                case 1:
                                                        settings.setTextZoom(80);
                                                        break;
                                                case 2:
                                                        settings.setTextZoom(100);
                                                        break;
                                                case 3:
                                                        settings.setTextZoom(120);
                                                        break;
                                                case 4:
                                                        settings.setTextZoom(140);
                                                        break;
                                                default:
                                                        settings.setTextZoom(100);
                                        }

                                        // Uses the same base URL as the empty page.
                                        fragment.webView.loadDataWithBaseURL("app://details.example/", result, "text/html", "utf-8", "");
                                        fragment.webView.requestFocus(130);

                                        if (fragment.getActivity() != null) {
                                                // Rebuilds the menu so onPrepareOptionsMenu sees the
                                                // loaded tour.
                                                fragment.getActivity().invalidateOptionsMenu();
                                        }
                                } catch (Exception ex) {
                                        // Failures are logged and not rethrown, so the previous
                                        // page stays on screen.
                                        DebugLog.logException(this, ex);
                                }
                        }
                }
        }

        public static class JsBridge {
                public JsBridge(GeoTourDetailFragment fragment) {
                        setHtml(null);
                }

                @JavascriptInterface
                public void setHtml(String html) {
                }
        }

        /**
         * Final holder whose tour field lambdas and the static inner classes can read and replace.
         */
        private static class TourHolder {
                private Geotour tour;

                public void clear() {
                        tour = null;
                }
        }

}
