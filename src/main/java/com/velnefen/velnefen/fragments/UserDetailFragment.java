/*
 * Shows one user's cached profile as generated HTML in a WebView and refreshes it from the remote
 * service on request. deliver resolves which user to show on a worker thread, then either starts a
 * remote query (requestProfile) or renders straight from the database (loadProfile).
 * ProfileLoadTask builds the page off the UI thread and hands it to showHtml. Observer callbacks
 * answer query progress by reloading the page, and image updates by patching pictures in place.
 * Links in the page are routed back through FragmentStyler to toggle sections, open images or load
 * more of the gallery.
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
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import api.parser.ApiMethod;
import api.parser.HttpStatus;
import api.parser.RemoteSync;
import app.cache.db.DatabaseUnavailableException;
import app.cache.model2.MailListener;
import app.cache.model.LogImage;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.state.ChangeTracker;
import app.state.ErrorLog;
import app.state.InteractionState;
import app.state.SessionState;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;
import app.cache.util.ImageCache;
import app.cache.util.NetworkChecker;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class UserDetailFragment extends BaseFragment implements MailListener, Observer {

    /**
     * Set by deliver's worker thread and read by ProfileLoadTask, requestProfile and the menu
     * code, so it always names the user whose page is meant to be on screen.
     */
    private User m_User;
    /**
     * Replaced both by deliver and by each ProfileLoadTask.doInBackground, which rereads it from
     * the database so a finished query's data is picked up.
     */
    private UserProfile m_UserProfile;
    /**
     * Null outside the span from onCreateView to onDestroyView; most callbacks check it for null
     * before touching the page.
     */
    private WebView m_WebView;

    /**
     * Guards m_IsLoadingSections and m_DelayedUpdates together, so an image record either lands in
     * the queue or is applied, and never slips between the flag clearing and the replay.
     */
    private final Object m_SectionsLock = new Object();
    /**
     * Held while the profile HTML is built and while it is shown, so that two overlapping load
     * tasks cannot interleave those steps.
     */
    private final Object m_LoadLock = new Object();
    /**
     * Image records that arrive while a page is loading; onPostExecute replays them onto the new
     * page, and the next onPreExecute clears them.
     */
    private final ArrayList<ErrorLog.ErrorRecord> m_DelayedUpdates = new ArrayList<>();
    private boolean m_IsLoadingSections;
    /**
     * Chooses the own-profile query type, exempts the profile from the 30-day refresh rule, and is
     * required for the login and logout menu items.
     */
    private boolean m_IsCurrentUser;

    public UserDetailFragment() {
    }

    /**
     * Catches link clicks inside the page. It holds the fragment only weakly, so a WebView that
     * outlives its fragment does not keep the fragment alive; clicks after that just fall through
     * to default handling.
     */
    private static class FragmentStyler extends WebViewClient {

        /**
         * Static, so it is shared by every page, and it starts false: the first "All" click
         * collapses every section and flips it to true, and the next click expands them all.
         */
        private static boolean allToggled;
        WeakReference<UserDetailFragment> fragmentRef;

        FragmentStyler(UserDetailFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                final WebResourceRequest request) {
            String url = request.getUrl().toString();
            UserDetailFragment fragment = fragmentRef.get();
            if (fragment == null)
                return false;

            // Toggle links carry the section name in their query. contains is tested in order, so
            // a URL matching several names takes the first match.
            if (url.startsWith("velnefen://toggle?type=")) {
                if (url.contains("All")) {
                    fragment.toggleAllSections(allToggled);
                    allToggled = !allToggled;
                } else if (url.contains("Avatar"))
                    fragment.updateSectionDisplay("avatar");
                else if (url.contains("ProfilePhoto"))
                    fragment.updateSectionDisplay("profilephoto");
                else if (url.contains("ProfileText"))
                    fragment.updateSectionDisplay("profiletext");
                else if (url.contains("CachesFound"))
                    fragment.updateSectionDisplay("cachesfound");
                else if (url.contains("CachesHidden"))
                    fragment.updateSectionDisplay("cacheshidden");
                else if (url.contains("TbCurrent"))
                    fragment.updateSectionDisplay("tbcurrent");
                else if (url.contains("TbMyOwn"))
                    fragment.updateSectionDisplay("tbmyown");
                else if (url.contains("Souvenirs"))
                    fragment.updateSectionDisplay("souvenirs");
                else if (url.contains("Gallery"))
                    fragment.updateSectionDisplay("gallery");
                else if (url.contains("Limits"))
                    fragment.updateSectionDisplay("limits");
                // Returning true stops the WebView from trying to navigate to the custom scheme.
                return true;
            }

            if (url.startsWith("velnefen://image?id=")) {
                // 20 is the length of the "velnefen://image?id=" prefix
                int imageId = Integer.parseInt(url.substring(20));
                // The id is parsed straight to an int, so the link must carry only digits after
                // the prefix.
                fragment.toolbarHelper.openImage(3, imageId);
                return true;
            }

            // Loads the next batch of gallery images. The network check runs on the calling
            // thread, while the HTML is built on a new thread because building it may touch the
            // database and network.
            if (url.startsWith("velnefen://gallerymore")) {
                boolean available = false;
                NetworkChecker checker = fragment.getMainActivity() == null ?
                        null : new NetworkChecker(fragment.getMainActivity());
                if (checker != null && checker.waitForNetwork(false)) {
                    available = true;
                }

                // Read before the thread starts, so that the injected script hides the anchor that
                // was current when the link was clicked.
                final boolean networkOk = available;
                final String anchor = fragment.m_UserProfile.getMoreImagesAnchor();

                Thread thread = new Thread(() -> {
                    try {
                        String html = fragment.m_UserProfile.buildGalleryHtml(fragment.getContext(),
                                fragment.app, fragment.database, networkOk);
                        fragment.getMainActivity().runOnUiThread(() -> {
                            // Both pieces are escaped into single-quoted JavaScript literals. The
                            // old scrollTop is saved and restored around the innerHTML append so
                            // that the gallery does not jump while the "more" link is hidden.
                            String script = "var item = document.getElementById('gallery');" +
                                    " var more = document.getElementById('" + escapeJavaScript(anchor) + "'); " +
                                    "var top = item.scrollTop; " +
                                    "more.style.display = 'none'; " +
                                    "item.innerHTML += '" + escapeJavaScript(html) + "'; " +
                                    "item.scrollTop = top;";
                            // Runs on the UI thread through runOnUiThread, as WebView calls
                            // require.
                            view.loadUrl("javascript:" + script);
                        });

                    } catch (Exception e) {
                        ErrorReporter.reportException(fragment.getMainActivity(),
                                fragment.app, e);
                    }
                });
                thread.start();

                return true;
            }

            // Relative links resolve against the base URL passed in renderHtml, so that prefix is
            // swapped for the external site's root before the link opens in an outside app through
            // ACTION_VIEW.
            url = url.replace("fake://dagnabbit/would/somebody/explain/the/need/",
                    "http://www.geocaching.com/");
            Uri uri = Uri.parse(url);
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
    }

    private static String escapeJavaScript(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\')
                sb.append("\\\\");
            else if (c == '\'')
                sb.append("\\'");
            else if (c == '"')
                sb.append("\\\"");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>' || c == '%')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The sections in the profile are expandable & collapsible. Javascript
     * is used to toggle their display. In this method every section that
     * the profile has is set to the given state.
     */
    private void toggleAllSections(boolean show) {
        // The avatar section is always set; each other section is set only when the profile's
        // matching flag says the page contains it.
        setSectionDisplayed("avatar", show);
        if (m_UserProfile.hasProfilePhotoFlag())
            setSectionDisplayed("profilephoto", show);
        if (m_UserProfile.hasProfileTextFlag())
            setSectionDisplayed("profiletext", show);
        if (m_UserProfile.hasFoundCachesFlag())
            setSectionDisplayed("cachesfound", show);
        if (m_UserProfile.hasHiddenCachesFlag())
            setSectionDisplayed("cacheshidden", show);
        if (m_UserProfile.hasCurrentTrackablesFlag())
            setSectionDisplayed("tbcurrent", show);
        if (m_UserProfile.hasArchivedTrackablesFlag())
            setSectionDisplayed("tbmyown", show);
        if (m_UserProfile.hasSouvenirsFlag())
            setSectionDisplayed("souvenirs", show);
        if (m_UserProfile.hasImagesFlag())
            setSectionDisplayed("gallery", show);
        if (m_UserProfile.hasCacheLimits())
            setSectionDisplayed("limits", show);
    }

    /**
     * Toggles the expand/collapse state of a single section.
     *
     * @param sectionName name of the section to toggle
     */

    private void updateSectionDisplay(String sectionName) {
        // Flips the current state by reading style.display, so a section with no inline style
        // counts as shown and is hidden on the first click. The name goes in unescaped; callers
        // pass only fixed lowercase ids.
        String script =
                "var item = document.getElementById('" + sectionName + "'); " +
                        "var toogle = document.getElementById('" + sectionName + "_toggle'); " +
                        "if (item != null && toogle != null) {" +
                        "if (item.style.display == 'none') { " +
                        "item.style.display = 'block'; " +
                        "toogle.src='file:///android_asset/icon_collapse.png'; " +
                        "} else { " +
                        "item.style.display = 'none'; " +
                        "toogle.src='file:///android_asset/icon_expand.png';" +
                        "}}";

        runJavaScript(script);
    }

    /**
     * Like the method above except that it uses the given
     * expand/collapse state of the section.
     *
     * @param sectionName name of the section to display
     * @param show        true if the section is not to be collapsed
     */
    private void setSectionDisplayed(String sectionName, boolean show) {
        String script =
                "var item = document.getElementById('" + sectionName + "'); " +
                        "var toogle = document.getElementById('" + sectionName + "_toggle'); " +
                        "if (item != null && toogle != null) {";
        // Both branches set the icon to match the state, so repeated calls with the same value are
        // harmless.
        if (show)
            script += "{ item.style.display = 'block'; " +
                    "toogle.src='file:///android_asset/icon_collapse.png'; }";
        else
            script += "{ item.style.display = 'none'; " +
                    "toogle.src='file:///android_asset/icon_expand.png';}";
        script += "}";
        runJavaScript(script);
    }

    @SuppressLint("NewApi")
    private void runJavaScript(String script) {
        // Fires the script and discards its result by passing a null callback. It must run on the
        // UI thread; here it is reached from link clicks and from onPostExecute.
        m_WebView.evaluateJavascript(script, null);
    }

    @Override
    public void stopWork() {
        super.stopWork();
    }

    @Override
    public void startWork() {
        super.startWork();
    }

    @Override
    public void notifyStatus(boolean enabled) {
    }

    /**
     * Does nothing until the fragment is loaded. Otherwise the lookup and the refresh decision run
     * on a new thread, because they read the database.
     */
    @Override
    public void deliver(final Bundle args) {
        if (!isLoaded())
            return;

        // Missing args leave both ids at 0, so the user last shown, taken from settings, is used
        // instead.
        new Thread(() -> {
            boolean refresh = false;
            int userId = 0;
            int profileId = 0;
            if (args != null) {
                refresh = args.getBoolean("refresh");
                userId = args.getInt("user_id");
                profileId = args.getInt("userprofile_id");
                m_IsCurrentUser = args.getBoolean("current");
            }

            try {
                // A profile id wins over a user id. Loading by profile id marks the user as
                // current.
                if (profileId != 0) {
                    m_UserProfile = UserProfile.findByProfileId(database, profileId);
                    if (m_UserProfile != null)
                        m_User = m_UserProfile.loadAccount(database);
                    m_IsCurrentUser = true;
                } else if (userId != 0) {
                    m_User = User.getUserById(database, userId);
                    if (m_User != null)
                        m_UserProfile = UserProfile.findByUserId(database, m_User.getId());
                } else {
                    m_User = User.getUserById(database, settings.getUserDetailsLastId());
                    if (m_User != null)
                        m_UserProfile = UserProfile.findByUserId(database, m_User.getId());
                }

                // Call auto-update if requested or if the cached profile does not exist.
                // Don't auto-update anymore than once every 30 days for users other than
                // current user.
                if (m_UserProfile == null)
                    refresh = true;
                // Any user whose reference code equals the signed-in one is the current user,
                // whatever the args said.
                if (m_User != null && m_User.getGsIdText().equals(settings.getUserReferenceCode()))
                    m_IsCurrentUser = true;
                // || binds looser than &&, so this reads: no profile, or another user's profile
                // older than 30 days (2592000000 ms = 30 × 86400000). A profile last updated 31
                // days ago for another user therefore triggers a refresh, while the current user's
                // is never refreshed on age alone.
                if (m_UserProfile == null || !m_IsCurrentUser &&
                        m_UserProfile.getDateUpdated() < System.currentTimeMillis() -
                                2592000000L)
                    refresh = true;

                // Without a running service a refresh is impossible, so the cached page is shown
                // instead.
                if (refresh && getService() != null)
                    requestProfile();
                else
                    loadProfile();
            } catch (DatabaseUnavailableException e) {
                ErrorReporter.reportException(getMainActivity(), app, e);
            }
        }).start();
    }

    /**
     * Runs on a worker thread started by startFetchProfile. It loads the avatar, then rebuilds the
     * whole page, so that the new picture and any profile data just stored by a query both appear.
     */
    private void fetchProfileInBackground() {
        if (getMainActivity() == null || m_User == null)
            return;

        try {
            NetworkChecker checker = new NetworkChecker(getMainActivity());
            // The boolean tells loadAvatar whether the network can be used at this moment.
            m_User.loadAvatar(database, checker.waitForNetwork(false));
            getMainActivity().runOnUiThread(this::loadProfile);
        } catch (DatabaseUnavailableException e) {
            ErrorReporter.reportExceptionSimple(getMainActivity(), e);
        }
    }

    /**
     * Starts a remote profile query and, if the service accepts it, shows a retrieving page. The
     * result arrives later through update as SessionState changes. Any exception is reported
     * rather than thrown.
     */
    private void requestProfile() {
        try {
            if (getService() == null)
                return;

            // Offline the stored profile is shown instead of leaving the page empty
            NetworkChecker checker = new NetworkChecker(app);
            if (!checker.waitForNetwork(false)) {
                loadProfile();
                return;
            }

            // A blocked query returns without showing anything new, so the current page stays as
            // it is.
            if (app.isQueryBlocked(getMainActivity()))
                return;
            Query query;
            if (m_IsCurrentUser)
                query = new Query(QueryType.GetYourUserProfile);
            else
                query = new Query(QueryType.GetAnotherUsersProfile);
            // The query's result-count field carries the user id here, and the label carries the
            // user's reference code.
            query.setResultCount(m_User.getId());
            query.setSearchText(m_User.getName());
            query.setLabel(m_User.getGsIdText());
            if (getService().startQuery(query))
                refreshPage();

        } catch (Exception e) {
            ErrorReporter.reportExceptionSimple(getMainActivity(), e);
        }
    }

    /**
     * Builds the page in doInBackground and shows it in onPostExecute. Each step rechecks the weak
     * reference and the fragment's state, because the fragment may be gone between the steps.
     */
    private static class ProfileLoadTask extends BackgroundTask<Void, Void, String> {

        WeakReference<UserDetailFragment> fragmentRef;
        /**
         * Created only when an activity exists; when it is null, both the build and the display
         * treat the network as unavailable.
         */
        NetworkChecker liveChecker;

        ProfileLoadTask(UserDetailFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (fragment.getMainActivity() != null)
                liveChecker = new NetworkChecker(fragment.getMainActivity());
        }

        @Override
        protected void onPreExecute() {
            UserDetailFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;
            if (!fragment.isUnavailable())
                fragment.onCustomAction(R.string.info_searchingdb);
            // Raising the flag before the background work means that image records arriving during
            // the build are queued, not applied to the old page.
            synchronized (fragment.m_SectionsLock) {
                fragment.m_DelayedUpdates.clear();
                fragment.m_IsLoadingSections = true;
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            UserDetailFragment fragment = fragmentRef.get();
            if (fragment == null)
                return null;

            if (fragment.isUnavailable() || fragment.m_WebView == null)
                return null;

            if (fragment.m_User == null)
                return null;
            try {
                // A failed lookup is reported and leaves the previous profile in place, which may
                // be null.
                fragment.m_UserProfile = UserProfile.findByUserId(fragment.database,
                        fragment.m_User.getId());
            } catch (Exception e) {
                ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
            }

            String html = null;
            // With no profile in the database, a not-found page is returned at once and the lock
            // below is never taken.
            if (fragment.m_UserProfile == null)
                return UserProfile.notFoundPage(fragment.getContext(),
                        fragment.m_User == null ? "" :
                                fragment.m_User.buildDisplayName(fragment.getContext(), true));

            synchronized (fragment.m_LoadLock) {
                boolean available = (liveChecker != null &&
                        liveChecker.waitForNetwork(false));
                // The page is built with network access only when the live checker reports a
                // connection.
                if (fragment.m_UserProfile == null)
                    if (available)
                        html = UserProfile.notFoundPage(fragment.getContext(),
                                fragment.m_User == null ? "" :
                                        fragment.m_User.buildDisplayName(fragment.getContext(), true));
                    else
                        html = UserProfile.offlinePage(fragment.getContext(),
                                fragment.m_User == null ? "" :
                                        fragment.m_User.buildDisplayName(fragment.getContext(), true));
                else
                    html = fragment.m_UserProfile.buildProfileHtml(fragment.getContext(),
                            fragment.app, fragment.database, available, fragment.m_IsCurrentUser);
            }

            return html;
        }

        @Override
        protected void onPostExecute(String html) {
            UserDetailFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            if (fragment.isUnavailable() || fragment.getMainActivity() == null ||
                    fragment.m_WebView == null || html == null)
                return;

            synchronized (fragment.m_LoadLock) {
                try {
                    // The network check is repeated at display time; it decides whether remote
                    // images may load.
                    fragment.showHtml(html, liveChecker != null &&
                            liveChecker.waitForNetwork(false));
                    // A profile with more than 4000 characters of text or more than 10 souvenirs
                    // starts with every section collapsed.
                    if (fragment.m_UserProfile != null)
                        if (fragment.m_UserProfile.getProfileText().length() > 4000 ||
                                fragment.m_UserProfile.getSouvenirs().size() > 10)
                            fragment.toggleAllSections(false);

                    // The queued records are replayed only after the new HTML has been handed to
                    // the WebView, and the flag is cleared in the same locked block, so later
                    // records go straight to replaceImages.
                    synchronized (fragment.m_SectionsLock) {
                        fragment.m_IsLoadingSections = false;
                        for (ErrorLog.ErrorRecord update : fragment.m_DelayedUpdates)
                            ImageCache.replaceImages(fragment.m_WebView, update);
                    }
                    // Remembered so that a later deliver without ids reopens this user.
                    if (fragment.m_User != null)
                        fragment.settings.setUserDetailsLastId(fragment.m_User.getId());
                } catch (Exception e) {
                    ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                }
                // Called even when the display step threw, so the searching indicator raised in
                // onPreExecute is always paired with this call.
                fragment.onDeactivated();
            }
            fragment.getMainActivity().invalidateOptionsMenu();
        }
    }

    private void refreshPage() {
        MainService service = app.getService();
        // A placeholder page is shown only while an authenticated service exists; otherwise the
        // current page stays.
        if (service == null || !service.checkAuthenticated())
            return;

        if (getMainActivity() == null)
            return;
        NetworkChecker checker = new NetworkChecker(getMainActivity());
        boolean isAvailable = checker.waitForNetwork(false);

        String title = "";
        if (m_User != null)
            title = m_User.buildDisplayName(getContext(), true);

        StringBuilder html;
        // With a network, a retrieving page is shown; without one, an offline page under the same
        // title. The title is empty when no user is known.
        if (isAvailable)
            html = new StringBuilder(UserProfile.retrievingPage(getContext(), title));
        else
            html = new StringBuilder(UserProfile.offlinePage(getContext(), title));
        showHtml(html.toString(), isAvailable);
    }

    private void loadProfile() {
        // Each call starts a new task; overlapping tasks are serialized only by m_LoadLock.
        new ProfileLoadTask(this).execute(getMainActivity());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showHtml(String html, boolean isAvailable) {
        // Posts to the UI thread because callers include worker threads and background tasks. It
        // does nothing if the view or the activity is already gone.
        if (m_WebView != null && getMainActivity() != null)
            getMainActivity().runOnUiThread(() -> renderHtml(isAvailable, html));
    }

    private void renderHtml(boolean isAvailable, String html) {
        WebSettings settings = m_WebView.getSettings();
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        // Offline, remote images are blocked so the page renders without waiting on them.
        settings.setBlockNetworkImage(!isAvailable);
        // Built-in zoom controls, switched on in onCreateView, are switched off again before every
        // load. The base URL here is the one whose prefix shouldOverrideUrlLoading rewrites for
        // relative links.
        m_WebView.loadDataWithBaseURL(
                "fake://dagnabbit/would/somebody/explain/the/need/for/this",
                html, "text/html", "utf-8", "");
    }


    private void refreshMenu() {
        getMainActivity().invalidateOptionsMenu();
    }

    private void liveLogin() {
        RemoteSync download = app.getDownloadManager();
        if (download != null)
            download.flushCache();
    }

    /**
     * Runs on a worker thread from the menu. deliver(null) reloads the user last shown from
     * settings and leaves m_IsCurrentUser as it was.
     */
    private void liveLogout() {
        try {
            app.getDownloadManager().clearSession();
            deliver(null);
            getMainActivity().runOnUiThread(this::refreshMenu);
        } catch (DatabaseUnavailableException e) {
            ErrorReporter.reportExceptionSimple(getMainActivity(), e);
        }
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // Skips delivery when no view was created, since the page needs the WebView.
        if (getView() == null)
            return;
        deliver(getArguments());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each observer added here is removed in onDestroy; these registrations are how query
        // progress and image changes reach update.
        app.getTrackableStore().addObserver(this);
        app.getTrackableStore().addObserver(this);
        app.getStatsStore().addObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The details menu replaces the whole menu only while the details tab is active; otherwise
        // the menu is left to the superclass.
        if (navigator != null && navigator.isDetailsTab()) {
            menu.clear();
            inflater.inflate(R.menu.details_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The WebView is the fragment's entire view; onDestroyView later destroys it and nulls the
        // field.
        m_WebView = new WebView(getContext());
        // Routes every link click in the page to FragmentStyler.
        m_WebView.setWebViewClient(new FragmentStyler(this));
        m_WebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        m_WebView.setBackgroundColor(ThemeUtils.getAttrValue(getContext(),
                R.attr.workspace_solid_color));

        // Base settings; renderHtml reapplies several of them and sets network-image blocking per
        // load.
        WebSettings settings = m_WebView.getSettings();
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        return m_WebView;
    }

    @Override
    public void onDestroy() {
        if (app != null) {
            app.getTrackableStore().deleteObserver(this);
            app.getTrackableStore().deleteObserver(this);
            app.getStatsStore().deleteObserver(this);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (getView() != null) {
            // The client is detached before destroy so that no late link callbacks reach this
            // fragment. Nulling the field makes the other methods' null checks return early.
            m_WebView.setWebViewClient(null);
            m_WebView.destroy();
            m_WebView = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (!isLoaded() || !isReady2())
            return super.onOptionsItemSelected(item);

        // The network is checked once for the login and logout items; refresh relies on
        // requestProfile's own check.
        NetworkChecker checker = (getMainActivity() == null) ? null :
                new NetworkChecker(getMainActivity());
        boolean isAvailable = (checker != null && checker.waitForNetwork(false));

        int itemId = item.getItemId();
        // Refresh runs requestProfile on the UI thread, including its network wait.
        if (itemId == R.id.menu_details_live_refresh) {
            requestProfile();
            return true;
        }
        if (itemId == R.id.menu_details_live_login) {
            if (isAvailable && !app.isQueryBlocked(getMainActivity())) {
                Thread thread = new Thread(this::liveLogin);
                thread.start();
            }
            // Login and logout run on their own threads, and the item counts as handled even when
            // they are skipped because the network is down or queries are blocked.
            return true;
        }
        if (itemId == R.id.menu_details_live_logout) {
            if (isAvailable && !app.isQueryBlocked(getMainActivity())) {
                Thread thread = new Thread(this::liveLogout);
                thread.start();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        if (isReady2() && navigator != null && navigator.isDetailsTab()) {
            RemoteSync download = app.getDownloadManager();
            // Without a download manager, all three items get false as their first flag.
            if (download == null) {
                updateMenu(menu, R.id.menu_details_live_login, false, false);
                updateMenu(menu, R.id.menu_details_live_logout, false, false);
                updateMenu(menu, R.id.menu_details_live_refresh, false, true);
            } else {
                // Login is flagged only for the current user with no session, and logout only for
                // the current user with one; refresh is flagged for every user.
                boolean sessionExists = download.checkSession();
                updateMenu(menu, R.id.menu_details_live_login, m_IsCurrentUser && !sessionExists, true);
                updateMenu(menu, R.id.menu_details_live_logout, m_IsCurrentUser && sessionExists, true);
                updateMenu(menu, R.id.menu_details_live_refresh, true, true);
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
        Activity activity = getMainActivity();
        if (observable == null || isUnavailable() || m_WebView == null ||
                activity == null)
            return;

        // Every branch posts its work to the UI thread, where the WebView may be used.
        if (observable instanceof InteractionState)
            activity.runOnUiThread(() -> handleStatusUpdate((InteractionState) observable));
        else if (observable instanceof SessionState) {
            // Read as told: when the task runs, the next call (the user's gallery after the
            // profile) may have moved the session on
            SessionState sessionState = (SessionState) observable;
            // The values are copied when the notification arrives, so the posted task acts on the
            // state as it was then.
            final boolean pending = sessionState.isPending();
            final HttpStatus status = sessionState.getStatus();
            final ApiMethod phase = sessionState.getPhase();
            activity.runOnUiThread(new ChangeTracker.ChangeTask((ChangeTracker) observable) {
                @Override
                public void run() {
                    if (isUnavailable() || m_WebView == null ||
                            getMainActivity() == null)
                        return;
                    // While a query is pending, the cached page is rebuilt from the database.
                    if (pending) {
                        loadProfile();
                    } else {
                        // Any status other than OK falls back to the cached page.
                        if (status == HttpStatus.OK) {
                            // Only the authentication and profile phases react; other phases of a
                            // successful call leave the page alone.
                            switch (phase) {
                                case Authenticate:
                                    // Update the detail page for the user that just logged in.
                                    toolbarHelper.showUserProfile(
                                            m_User == null ? 0 : m_User.getId(),
                                            m_UserProfile == null ? 0 : m_UserProfile.getUserProfileId(),
                                            false, true);
                                    if (getMainActivity() != null)
                                        getMainActivity().invalidateOptionsMenu();
                                    break;
                                case GetYourUserProfile:
                                case GetAnotherUsersProfile:
                                    startFetchProfile();
                                    break;
                            }
                        } else
                            loadProfile();
                    }
                }
            });
        } else if (observable instanceof ErrorLog)
            activity.runOnUiThread(new ChangeTracker.ChangeTask((ChangeTracker) observable) {
                @Override
                public void run() {
                    if (isUnavailable())
                        return;
                    ErrorLog errorLog = (ErrorLog) owner;

                    // Records are drained first and then handled under the same lock that
                    // onPostExecute uses for its replay.
                    ArrayList<ErrorLog.ErrorRecord> records = errorLog.drainRecords();
                    synchronized (m_SectionsLock) {
                        for (ErrorLog.ErrorRecord record : records) {
                            // An avatar change reloads the whole profile. Other images are queued
                            // during a load, or patched into the current page in place.
                            if (record.status == LogImage.OwnerType.UserAvatar)
                                startFetchProfile();
                            else if (m_IsLoadingSections)
                                m_DelayedUpdates.add(record);
                            else
                                ImageCache.replaceImages(m_WebView, record);
                        }
                    }
                }
            });
    }

    private void handleStatusUpdate(InteractionState state) {
        // Reloads only once the state reports that it has stopped.
        if (isUnavailable() || !state.isStopped() || m_WebView == null)
            return;

        loadProfile();
    }

    private void startFetchProfile() {
        // A plain thread, because fetchProfileInBackground reads the database and may wait for the
        // network.
        Thread profileThread = new Thread(this::fetchProfileInBackground);
        profileThread.start();
    }
}
