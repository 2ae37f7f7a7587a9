/*
 * Shows one cache's details as an HTML page in a WebView and keeps that page in step with changes
 * reported by the app's data stores. A cache is picked on a worker thread, from the fragment
 * arguments or from the last-shown id in settings. HtmlLoadTask then builds the HTML off the UI
 * thread and loads it. Links inside the page use the app's own scheme, and DetailWebViewClient
 * dispatches them on a new thread. The fragment observes ten stores from onCreate to onDestroy,
 * and update turns each change into a reload, an empty page, a script-level edit or an image swap.
 * Deletes and favorite toggles run as background tasks that hold the fragment only weakly.
 */
package com.velnefen.velnefen.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.cache.db.DatabaseUnavailableException;
import app.cache.model.EventType;
import app.cache.model.Travelbug;
import app.cache.model.Country;
import app.cache.model.Event;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogImage;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.cache.model.Waypoint;
import app.cache.model2.MailListener;
import app.cache.util.BackgroundTask;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.FileUtil;
import app.cache.util.GeoUtils;
import app.cache.util.HtmlEditor;
import app.cache.util.ImageCache;
import app.cache.util.NetworkChecker;
import app.cache.util.ThemeUtils;
import app.cache.util.ThreadUtil;
import api.parser.ApiMethod;
import api.parser.HttpStatus;
import app.state.ChangeTracker;
import app.state.EmptyState;
import app.state.EmptyStateB;
import app.state.EmptyStateC;
import app.state.EntryChangeLog;
import app.state.ErrorLog;
import app.state.InteractionState;
import app.state.ItemChangeLog;
import app.state.ResultState;
import app.state.SessionState;
import app.state.TrackedItemLog;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.activities.SettingsActivity;
import com.velnefen.velnefen.dialogs.DownloadLogsDialog;
import com.velnefen.velnefen.dialogs.LimitsDialog;
import com.velnefen.velnefen.dialogs.LogEditDialog;
import com.velnefen.velnefen.dialogs.LogViewDialog;
import com.velnefen.velnefen.dialogs.NoteEditDialog;
import com.velnefen.velnefen.dialogs.StyledAlertDialogBuilder;
import com.velnefen.velnefen.dialogs.TbViewDialog;
import com.velnefen.velnefen.dialogs.WayPointEditDialog;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Receives store changes as an Observer and status callbacks as a MailListener. Its state is read
 * and written from the UI thread, from plain worker threads and from background tasks, so the
 * locks below and the null checks on webView and the activity matter.
 */
public class CacheDetailFragment extends BaseFragment implements MailListener, Observer {
	/**
	 * Guards pendingUpdates and deferUpdates, which are written both by HtmlLoadTask callbacks and
	 * by the ErrorLog change task in update.
	 */
	private final Object pendingLock = new Object();
	/**
	 * Keeps HTML generation in doInBackground and page loading in onPostExecute from interleaving
	 * when more than one load is started.
	 */
	private final Object htmlLock = new Object();
	/**
	 * Holds the shown cache and the log or trackable picked from the page. The UI thread, worker
	 * threads and the link handler all share it.
	 */
	private final DetailState state = new DetailState();

	private WebView webView;
	/**
	 * Filled either by the page script through JavaScriptCallback.setHtml or by processHtml, and
	 * shown by showHtml. viewSourceHtml sets it to null so that processHtml can tell when the
	 * script has written it.
	 */
	private String pageHtml;
	/**
	 * When true, links that no internal handler claims are dropped instead of being opened
	 * externally. Every page load in HtmlLoadTask sets it back to false.
	 */
	private boolean blockExternalLinks;
	/**
	 * Last value seen from app.getLastLocationCode or ResultState.getSize. A distance update runs
	 * only when a new value differs from this one.
	 */
	private long lastUpdateTime;
	// list of event updates
	private final ArrayList<ErrorLog.ErrorRecord> pendingUpdates = new ArrayList<>();
	// block updates while reloading HTML
	private boolean deferUpdates;

	/**
	 * Deletes the shown cache on a background thread. It then announces the delete through the
	 * cache code store and replaces the page with the empty template. The weak reference lets the
	 * fragment be collected while the task runs.
	 */
	private static class UpdateCacheTask extends BackgroundTask<Void, Void, Boolean> {
		private final WeakReference<CacheDetailFragment> fragmentRef;
		/**
		 * Keeps the deleted cache for onPostExecute, because state.reset clears state.cache before
		 * the notification is sent.
		 */
		private Geocache deleted;

		UpdateCacheTask(CacheDetailFragment owner) {
			this.fragmentRef = new WeakReference<>(owner);
		}

		@Override
		protected void onPreExecute() {
			final CacheDetailFragment fragment = fragmentRef.get();

			if (fragment != null) {
				fragment.onCustomAction(R.string.info_updatingdb);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			final CacheDetailFragment fragment = fragmentRef.get();

			// With no fragment, no screen or no cache, FALSE is returned, so onPostExecute sends
			// no delete notification.
			if ((fragment != null) && !fragment.isUnavailable() && (fragment.state.cache != null)) {
				try {
					// remember the id for the change notification
					fragment.state.cacheId = fragment.state.cache.getCacheId();
					deleted = fragment.state.cache;

					fragment.state.cache.delete(fragment.database);
					Event.log(fragment.app, fragment.database, EventType.Discard, fragment.state.cache.getCode() + " " + fragment.state.cache.getName());
					// The reset comes last because the delete and the event log line above still
					// read state.cache.
					fragment.state.reset();

					return Boolean.TRUE;
				} catch (Exception ex) {
					ErrorReporter.reportExceptionSimple(fragment.getMainActivity(), ex);
				}
			}

			return Boolean.FALSE;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			final CacheDetailFragment fragment = fragmentRef.get();

			if ((fragment != null) && !fragment.isUnavailable() && (fragment.webView != null)) {
				// Ends the busy state set by onCustomAction in onPreExecute, whether or not the
				// delete succeeded.
				fragment.onDeactivated();

				if (result) {
					final TrackedItemLog log = fragment.app.getCacheCodeStore();

					// Observers of this store get the delete as a TrackedItemLog change. That
					// includes this fragment's own update, which would also show the empty page.
					log.beginChange();
					log.addDelete(deleted);
					log.notifyChanged();
					// the state was reset with the delete, so the change above no longer matches this page
					fragment.showEmptyDetails();
				}
			}
		}
	}

	/**
	 * Flips the favorite flag of the shown cache in the database, then reports the cache as
	 * updated and rebuilds the options menu. The add-favorite and remove-favorite items depend on
	 * the new flag.
	 */
	private static class ToggleFavoriteTask extends BackgroundTask<Void, Void, Void> {
		private final WeakReference<CacheDetailFragment> fragmentRef;

		ToggleFavoriteTask(CacheDetailFragment owner) {
			this.fragmentRef = new WeakReference<>(owner);
		}

		@Override
		protected void onPreExecute() {
			final CacheDetailFragment fragment = fragmentRef.get();

			if (fragment != null) {
				fragment.onCustomAction(R.string.info_updatingdb);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			final CacheDetailFragment fragment = fragmentRef.get();

			if ((fragment != null) && !fragment.isUnavailable()) {
				try {
					// reverse the favorite status
					fragment.state.cache.setFavorite(fragment.database, !fragment.state.cache.isFavorite());
				} catch (Exception ex) {
					ErrorReporter.reportExceptionSimple(fragment.getMainActivity(), ex);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			final CacheDetailFragment fragment = fragmentRef.get();

			if ((fragment != null) && !fragment.isUnavailable() && (fragment.webView != null) && (fragment.getMainActivity() != null)) {
				fragment.onDeactivated();

				final TrackedItemLog log = fragment.app.getCacheCodeStore();

				log.beginChange();
				// The update notification reaches this fragment's TrackedItemLog branch, which
				// reloads the page for the same cache.
				log.addUpdate(fragment.state.cache);
				log.notifyChanged();

				fragment.getMainActivity().invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Generates the details HTML for state.cache in the background and loads it into the web view.
	 * onPreExecute and onPostExecute switch image updates between queued and immediate delivery
	 * around the load.
	 */
	private static class HtmlLoadTask extends BackgroundTask<Void, Void, String> {
		private final WeakReference<CacheDetailFragment> fragmentRef;
		/**
		 * Stays null when no activity was present at construction. doInBackground then returns an
		 * empty string instead of building a page.
		 */
		NetworkChecker settingsHelper;
		/**
		 * Passed on to getHtmlDetails. startHtmlLoad(true) sets it after a refresh request; every
		 * other load passes false.
		 */
		boolean forceReload;

		HtmlLoadTask(CacheDetailFragment owner, boolean forceRefresh) {
			this.fragmentRef = new WeakReference<>(owner);

			this.forceReload = forceRefresh;

			// initialize settings access on the UI thread
			if (owner.getMainActivity() != null) {
				settingsHelper = new NetworkChecker(owner.getMainActivity());
			}
		}

		@Override
		protected void onPreExecute() {
			final CacheDetailFragment fragment = fragmentRef.get();

			if (fragment != null) {
				// Records left from an earlier load are dropped, since they refer to a page that
				// is about to be replaced.
				synchronized (fragment.pendingLock) {
					fragment.pendingUpdates.clear();
					// queue image updates while reloading HTML
					fragment.deferUpdates = true;
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			final CacheDetailFragment fragment = fragmentRef.get();

			// If any of these checks fails, the empty string below is loaded, which blanks the
			// view.
			if ((fragment != null) && !fragment.isUnavailable() && (fragment.webView != null) && (fragment.state.cache != null) && (settingsHelper != null)) {
				// avoid execution of concurrent HTML load tasks
				synchronized (fragment.htmlLock) {
					final int layout = fragment.settings.getCacheDetailsLog();

					// waitForNetwork(false) is evaluated here on the worker thread, and its result
					// is passed in as one of the generation flags.
					return fragment.state.cache.getHtmlDetails(fragment.getContext(),
							fragment.app, fragment.database, fragment.settings,
							fragment.state.decrypted, layout, settingsHelper.waitForNetwork(false),
							forceReload);
				}
			}

			return "";
		}

		@Override
		protected void onPostExecute(String html) {
			final CacheDetailFragment fragment = fragmentRef.get();

			if ((fragment != null) && !fragment.isUnavailable() && (fragment.getMainActivity() != null) && (fragment.webView != null)) {
				// prevent race conflicts with update events
				synchronized (fragment.htmlLock) {
					try {
						final WebSettings webSettings = fragment.webView.getSettings();

						// Network images are blocked whenever waitForNetwork(false) returns false
						// at the time the page is shown.
						webSettings.setBlockNetworkImage(!settingsHelper.waitForNetwork(false));

						// Maps the zoom setting to a text zoom percentage: 1 gives 80, 3 gives 120
						// and 4 gives 140. Any other value, 2 included, gives 100.
						switch (fragment.settings.getCacheDetailsZoom()) {
							case 1:
								webSettings.setTextZoom(80);
								break;
							case 3:
								webSettings.setTextZoom(120);
								break;
							case 4:
								webSettings.setTextZoom(140);
								break;
							default:
								webSettings.setTextZoom(100);
								break;
						}

						fragment.blockExternalLinks = false;
						// Uses the same base URL as loadHtml and showHtml, so every page shown in
						// this view shares one origin.
						fragment.webView.loadDataWithBaseURL("velnefen://www.velnefen.com/", html, "text/html", "utf-8", "");
						fragment.webView.requestFocus(View.FOCUS_DOWN);

						// deliver updates queued while the page was loading
						synchronized (fragment.pendingLock) {
							// Clearing the flag and replaying the queue under the same lock means
							// a record arriving meanwhile is either in the list or applied
							// directly, never lost. The list is not emptied here; the next
							// onPreExecute clears it.
							fragment.deferUpdates = false;
							for (ErrorLog.ErrorRecord record : fragment.pendingUpdates) {
								ImageCache.replaceImages(fragment.webView, record);
							}
						}
					} catch (Exception x) {
						DebugLog.logException(this, x);
					}
				}

				// The menu is rebuilt because its items depend on the cache that was just loaded.
				fragment.getMainActivity().invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Completion notifications from MailListener are ignored by this screen.
	 */
	@Override
	public void notifyStatus(boolean completed) {
	}

	/**
	 * Object exposed to page script under the name given in onCreateView. Its only method lets the
	 * page hand its HTML back to the fragment.
	 */
	public static class JavaScriptCallback {
		CacheDetailFragment fragment;

		public JavaScriptCallback(CacheDetailFragment owner) {
			this.fragment = owner;
			// Creating the callback clears any source captured earlier for the same fragment.
			setHtml(null);
		}

		// update the page HTML from inside the page
		@JavascriptInterface
		public void setHtml(final String html) {
			// WebView calls interface methods on a background thread, not the UI thread.
			// processHtml polls pageHtml for this write.
			fragment.pageHtml = html;
		}
	}

	/**
	 * Runs on a worker thread started by deliver and picks the cache in this order: the cache_id
	 * argument, then the cache already shown, then the last id saved in settings, where 0 means
	 * none. If cache_id 42 is already shown, no lookup is done but the page is still reloaded. A
	 * cache_id that is not found shows the empty page instead.
	 */
	private void loadCacheFromArgs(Bundle args) {
		try {
			if ((args != null) && args.containsKey("cache_id")) {
				final int cacheId = args.getInt("cache_id");

				if ((state.cache == null) || (cacheId != state.cache.getCacheId())) {
					state.cache = Geocache.findById(database, cacheId);

					// showEmptyDetails needs an activity, so without one the fragment is left as
					// it is.
					if ((state.cache == null) && (getActivity() != null)) {
						showEmptyDetails();
						return;
					}
				}
			} else {
				if (state.cache == null) {
					final int cacheId = settings.getCacheDetailsLastId();

					if (cacheId != 0) {
						state.cache = Geocache.findById(database, cacheId);
					}
				}

				if ((state.cache == null) && (getActivity() != null)) {
					showEmptyDetails();
					return;
				}
			}
		} catch (DatabaseUnavailableException x) {
			Event.logError(app, x);
		}

		if (state.cache == null) {
			return;
		}

		state.cacheId = state.cache.getCacheId();
		state.cache.updateDistance(app.getLastLocationCode());

		// The hint's decrypted state goes back to the settings default on every new load,
		// discarding any toggle made from the page.
		state.decrypted = settings.isCacheDetailsHint();

		final Activity activity = getActivity();
		if (activity != null) {
			// HtmlLoadTask is started from the UI thread here; its constructor reads settings
			// through the activity.
			activity.runOnUiThread(this::reloadDetails);
		}
	}

	private void loadHtml(String html) {
		if (webView != null) {
			webView.loadDataWithBaseURL("velnefen://www.velnefen.com/", html, "text/html", "utf-8", "");
		}
	}

	/**
	 * Receives the result of the script run by viewSourceHtml. It reduces that result to the
	 * details section, formats it as text, wraps it in a plain page with a return link, and shows
	 * the page on the UI thread.
	 */
	private void processHtml(String html) {
		String pageText = html;

		if (html == null) {
			// File interface uses callback method. Wait a moment for that to complete.
			for (int i = 0; (pageHtml == null) && (i++ < 10); ThreadUtil.sleep(100)) {
				// wait for web view JS
			}

			pageText = pageHtml;
		} else {
			// Android interface uses JSON encoding and returns string in JSON format
			final JsonReader json = new JsonReader(new StringReader(html));
			// Lenient mode lets the reader accept a bare string as the top-level value, which is
			// how evaluateJavascript encodes a string result.
			json.setLenient(true);

			try {
				// When the result is JSON null or not a string, pageText keeps the raw JSON text.
				if (json.peek() != JsonToken.NULL) {
					if (json.peek() == JsonToken.STRING) {
						pageText = json.nextString();
					}
				}
			} catch (IOException e) {
				// On a parse error, the exception message becomes the shown text instead.
				pageText = e.getMessage();
			} finally {
				try {
					json.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		if ((pageText != null) && (getMainActivity() != null)) {
			// keep only the details section of the page
			final int startIndex = pageText.indexOf("<!-- Details start -->");

			if (startIndex >= 0) {
				// 22 is the length of the start marker and 20 that of the end marker. With the
				// start marker at 100 and the end marker at 500, substring(100, 520) keeps both
				// markers and everything between them.
				final int endIndex = pageText.indexOf("<!-- Details end -->", startIndex + 22);

				if (endIndex > 0) {
					pageText = pageText.substring(startIndex, endIndex + 20);
				}
			}

			final HtmlEditor editor = new HtmlEditor(pageText);

			// wrap the formatted source in a plain page with a link back to the details
			pageHtml = "<html><head><meta http-equiv='Content-Type' content='text/html' charset='UTF-8' /></head><body><pre><div style='word-wrap: break-word; width: 100%; padding: 10px,10px,10px,10px'>"
					+ editor.format(true, true)
					+ "</pre></div><br/><a href='velnefen://return'>Return to cache details</a></body></html>";

			// showHtml touches the web view, so it must run on the UI thread.
			getMainActivity().runOnUiThread(this::showHtml);
		}
	}

	/**
	 * A stopped interaction triggers deliver(null), which reloads the shown cache or the last id
	 * saved in settings.
	 */
	private void handleStatusUpdate(InteractionState interaction) {
		if (!isUnavailable() && interaction.isStopped()) {
			deliver(null);
		}
	}

	/**
	 * Loads the empty-details template from a raw resource, fills it with the flag images, applies
	 * the theme styles, and loads it on the UI thread. Only a MainActivity host is handled.
	 */
	private void showEmptyDetails() {
		// Runs on a worker thread, which may outlive the fragment's place in the activity.
		final FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			try {
				final String template = String.format(FileUtil.readRawResource(activity, R.raw.details_empty), Country.buildFlagImages());
				final String html = ThemeUtils.injectStyles(activity, template);

				// The web view may still be destroyed before the posted call runs; loadHtml checks
				// it again on the UI thread.
				if (webView != null) {
					activity.runOnUiThread(() -> loadHtml(html));
				}

			} catch (IOException e) {
				ErrorReporter.reportExceptionSimple(activity, e);
			}

			activity.invalidateOptionsMenu();
		}
	}

	// adapt display when going to background
	@Override
	public void stopWork() {
		// release memory
		webView.clearCache(true);

		super.stopWork();
	}

	@Override
	public void startWork() {
		super.startWork();

		// Sets the baseline, so a ResultState reporting this same value causes no distance update.
		lastUpdateTime = app.getLastLocationCode();
		state.decrypted = settings.isCacheDetailsHint();

		if (state.cache == null) {
			// With nothing shown, deliver(null) falls back to the last cache id saved in settings.
			deliver(null);
		} else {
			state.cache.updateDistance(app.getLastLocationCode());
		}
	}

	@Override
	public void deliver(Bundle args) {
		// Nothing is loaded until isLoaded is true. The lookup runs on a new thread because it
		// reads the database.
		if (isLoaded()) {
			new Thread(() -> loadCacheFromArgs(args)).start();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getView() != null) {
			// Clearing the state first makes the argument's cache be looked up fresh instead of
			// being matched against a stale one.
			state.reset();
			deliver(getArguments());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Filters and units are loaded before any details HTML is generated.
		Geocache.loadFilters(settings);
		Geocache.loadUnits(settings);

		// Each registration here is removed again in onDestroy. Changes from any of these stores
		// arrive in update, often off the UI thread.
		app.getPrimaryStore().addObserver(this);
		app.getCacheCodeStore().addObserver(this);
		app.getWaypointStore().addObserver(this);
		app.getFilterStore().addObserver(this);
		app.getImageStore().addObserver(this);
		app.getSyncStore().addObserver(this);
		app.getUserStore().addObserver(this);
		app.getBackupStore().addObserver(this);
		app.getStatsStore().addObserver(this);
		app.getTrackableStore().addObserver(this);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// The menu is only replaced while the details tab is active; other tabs keep the menu they
		// built.
		if ((navigator != null) && navigator.isDetailsTab()) {
			menu.clear();
			inflater.inflate(R.menu.details_menu, menu);
			inflater.inflate(R.menu.logs_menu, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface" })
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A new web view is made for each view creation and destroyed in onDestroyView.
		webView = new WebView(getContext());
		webView.setWebViewClient(new DetailWebViewClient(this));

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Exposes setHtml to page script, which is the file-style path that processHtml waits for.
		webView.addJavascriptInterface(new JavaScriptCallback(this), "VelneFen");
		webView.setBackgroundColor(ThemeUtils.getAttrValue(getContext(), R.attr.workspace_solid_color));

		final WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		// Pages are never served from the WebView cache. Together with clearCache in stopWork,
		// this keeps no stale copies.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		// Allows the page to load file URLs, such as locally stored images.
		webSettings.setAllowFileAccess(true);

		return webView;
	}

	/**
	 * Routes clicks on links in the details page to the fragment. It holds the fragment weakly so
	 * a page outliving the fragment does not keep it alive.
	 */
	private static class DetailWebViewClient extends WebViewClient {
		WeakReference<CacheDetailFragment> fragmentRef;

		DetailWebViewClient(CacheDetailFragment owner) {
			this.fragmentRef = new WeakReference<>(owner);
		}

		/**
		 * Opens the log dialog with a navigator that loads up to 1000 logs for the cache on first
		 * use. It then finds the current log by equals. next steps to index - 1 and previous to
		 * index + 1, and a step outside the list returns null. With 5 logs and the current one at
		 * 0, next gives null and previous gives the log at 1. If the current log is not in the
		 * list, index -2 makes both directions return null.
		 */
		private void showLogView(final MainActivity activity, CacheDetailFragment fragment) {
			LogViewDialog.show3(activity, fragment.state.cache, fragment.state.log, new LogViewDialog.LogNavigator() {
				int index;
				ArrayList<LogEntry> logs;

				private LogEntry move(int offset) {
					if (logs == null) {
						try {
							long siteId = fragment.getService().getLastLocationCode();

							logs = LogEntry.loadForCache(fragment.database, siteId, fragment.state.cacheId, 1000);
						} catch (Exception ex) {
							ErrorReporter.reportExceptionSimple(activity, ex);

							// logs stays null after a failure, so the next step tries the load
							// again.
							return null;
						}

						index = -2;

						for (int i = 0; i < logs.size(); i++) {
							LogEntry log = logs.get(i);

							if (fragment.state.log.equals(log)) {
								index = i;
								break;
							}
						}
					}

					if (((index + offset) < 0) || ((index + offset) >= logs.size())) {
						return null;
					}

					index += offset;
					return logs.get(index);
				}

				@Override
				public LogEntry next() {
					return move(-1);
				}

				@Override
				public LogEntry previous() {
					return move(1);
				}
			});
		}

		/**
		 * Runs on the thread started in shouldOverrideUrlLoading. Each known link prefix is
		 * handled and returns. Anything else is tried as a short cache link and is otherwise
		 * opened externally. Any exception, including a number that fails to parse, is reported
		 * and ends handling.
		 */
		private void handleUrl(final CacheDetailFragment fragment, final String url) {
			MainActivity activity;

			try {
				activity = fragment.getMainActivity();
				if (activity == null) {
					return;
				}

				if (url.startsWith("velnefen://map")) {
					fragment.toolbarHelper.showCacheOnMap(fragment.state.cache);
					return;
				}

				if (url.equals("velnefen://owner")) {
					final User owner = fragment.state.cache.getOwner();
					fragment.toolbarHelper.showUserProfile(owner.getId(), 0, false, false);
					return;
				}

				if (url.equals("velnefen://decrypt")) {
					fragment.state.decrypted = !fragment.state.decrypted;
					activity.runOnUiThread(fragment::updateHint);
					return;
				}

				if (url.equals("velnefen://note")) {
					new NoteEditDialog().setup(activity, fragment.state.cache);
					return;
				}

				if (url.startsWith("velnefen://log?id=")) {
					// The prefix is 18 characters long, so a link ending in log?id=123 yields log
					// id 123.
					fragment.state.logId = Integer.parseInt(url.substring(18));
					// The loaded log is kept in state, where showLogView and the navigator read
					// it.
					fragment.state.log = LogEntry.loadById(fragment.database, fragment.state.logId);

					if (fragment.state.log == null) {
						ErrorReporter.showError(activity, fragment.getView(), R.string.error_data_not_found);
					}
					// drafts open in the log editor
					else if (fragment.state.log.isDraft()) {
						LogEditDialog.showExistingCacheLog(fragment.getMainActivity(), fragment, fragment.state.cache, fragment.state.log);
					} else {
						activity.runOnUiThread(() -> showLogView(activity, fragment));
					}

					return;
				}

				if (url.startsWith("velnefen://wpi?id=")) {
					final int id = Integer.parseInt(url.substring(18));
					final Waypoint waypoint = Waypoint.findById(fragment.database, id);

					if (waypoint != null) {
						DebugLog.logMessage(fragment.state.cache.getName());
						DebugLog.logMessage(GeoUtils.formatCoordinates(waypoint.getCoordinates())
								+ "  " + GeoUtils.latitudeOf(waypoint.getCoordinates()) + "  " + GeoUtils.longitudeOf(waypoint.getCoordinates()));
						DebugLog.logMessage(GeoUtils.formatCoordinates(fragment.state.cache.getCoordinates())
								+ "  " + GeoUtils.latitudeOf(fragment.state.cache.getCoordinates()) + "  " + GeoUtils.longitudeOf(fragment.state.cache.getCoordinates()));

						// Coordinates are long values, so == compares them by value. A user
						// waypoint at exactly the cache's coordinates opens the editor; every
						// other waypoint opens the waypoint detail view.
						if (waypoint.getWptype().isUserType()
								&& (waypoint.getCoordinates() == fragment.state.cache.getCoordinates())) {
							// show full dialog for user defined waypoints
							new WayPointEditDialog().initialize(activity, waypoint, 0L, false);
						} else {
							fragment.toolbarHelper.showWaypointDetail(id, true);
						}
					}

					return;
				}

				if (url.startsWith("velnefen://tbi?id=")) {
					// Trackable links are acted on only while isSessionPaused returns true;
					// otherwise the click is ignored.
					if (!fragment.app.isSessionPaused()) {
						return;
					}

					final int id = Integer.parseInt(url.substring(18));

					fragment.state.trackable = Travelbug.findById(fragment.database, id);

					if (fragment.state.trackable != null) {
						activity.runOnUiThread(() -> new TbViewDialog().show(activity, fragment, fragment.state.trackable, true));
					}

					return;
				}

				if (url.startsWith("velnefen://attribute")) {
					// Switches the attribute layout between 0 and 1, then refreshes only the
					// attributes block instead of the whole page.
					fragment.settings.setCacheDetailsAttrLayout(fragment.settings.getCacheDetailsAttrLayout() == 0 ? 1 : 0);
					activity.runOnUiThread(fragment::reloadAttributes);
					return;
				}

				if (url.startsWith("velnefen://image?id=")) {
					// open the image with the given id
					final int layout = Integer.parseInt(url.substring(20));

					// The number after the 20-character prefix is passed as the second argument of
					// openImage.
					fragment.toolbarHelper.openImage(3, layout);
					return;
				}

				if (url.startsWith("velnefen://image?name='")) {
					// strip the closing quote and decode the file path
					final String path = URLDecoder.decode(url.substring(23, url.length() - 1), "utf-8");

					if (new File(path).exists()) {
						fragment.toolbarHelper.openImageByName(path);
					}

					return;
				}

				if (url.startsWith("velnefen://cachefavuser")) {
					// ask before downloading the favoriting users when the stored list is incomplete
					final boolean confirm = new NetworkChecker(activity).waitForNetwork(false)
							&& (User.countFavoriteUsers(fragment.database, fragment.state.cacheId) != fragment.state.cache.getFavoritePoints());

					if (confirm) {
						activity.runOnUiThread(() -> {
							if (fragment.getContext() != null) {
								final StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(fragment.getContext());
								builder.setIcon(R.drawable.icon_favorite_small);
								builder.setTitle(R.string.label_favorite_points);
								builder.setMessage(R.string.label_caches_confirm_get_favousers);
								builder.setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, position) -> {
									// The query result comes back as a SessionState in update,
									// which shows the user list when the status is OK.
									if (!fragment.getService().checkQueryBlocked(activity)) {
										final Query query = new Query(QueryType.GetUsersWhoFavoritedCache);
										query.setSource(fragment.state.cache);
										fragment.getService().startQuery(query);
									}
								});
								builder.setNegativeButton(R.string.button_cancel, (dialog, position) -> dialog.cancel());
								builder.show();
							}
						});
					} else {
						fragment.toolbarHelper.showFavoriteCacheUsers(fragment.state.cache);
					}

					return;
				}

				if (url.startsWith("velnefen://return")) {
					// The link at the bottom of the source view leads back here, and reloads the
					// details page for the same cache.
					fragment.loadCacheInBackground(fragment.state.cache.getCacheId());
					return;
				}

				if (url.startsWith("velnefen://refresh")) {
					// checkRefreshLimit shows dialogs, so it is posted to the UI thread.
					activity.runOnUiThread(fragment::checkRefreshLimit);
					return;
				}

				if (url.startsWith("velnefen://geotour?id=")) {
					final int id = Integer.parseInt(url.substring(22));

					fragment.toolbarHelper.showGeoTourDetail(id);
					return;
				}

				// as the last step check if URL contains a cache code.
				{
					final int index = url.indexOf("coord.info/");

					if (index >= 0) {
						final String code = url.substring(index + "coord.info/".length());
						final Geocache cache = Geocache.findByGcCode(fragment.database, code);

						if (cache != null) {
							fragment.toolbarHelper.showCacheDetailsFor(cache);
							return;
						}
					}
				}

			} catch (Exception ex) {
				ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, ex);
				return;
			}

			// remaining cases: open the link externally
			if (fragment.blockExternalLinks) {
				return;
			}

			fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// handle the link off the UI thread
			final String url = request.getUrl().toString();
			final CacheDetailFragment fragment = fragmentRef.get();

			if ((fragment != null) && (fragment.state.cache != null)) {
				new Thread(() -> handleUrl(fragment, url)).start();
				return true;
			}

			return false;
		}
	}

	/**
	 * Reloads the cache from the database and rebuilds the page on a new thread. Change handlers
	 * in update use it so their database work stays off the UI thread.
	 */
	private void loadCacheInBackground(final int cacheId) {
		new Thread(() -> fetchCacheById(cacheId)).start();
	}

	/**
	 * Synchronized on the fragment because both worker threads and the UI thread start loads. Does
	 * nothing when no cache or no activity is present.
	 */
	private synchronized void startHtmlLoad(boolean forceReload) {
		if (state.cache == null) {
			return;
		}
		if (getMainActivity() == null) {
			return;
		}

		new HtmlLoadTask(this, forceReload).execute(getMainActivity());
	}

	/**
	 * Replaces state.cache with a fresh database copy. If the id is no longer found, state.cache
	 * becomes null and the current page stays as it is.
	 */
	private void fetchCacheById(int cacheId) {
		if ((state != null) && (app != null)) {
			try {
				state.cache = Geocache.findById(database, cacheId);

				if (state.cache != null) {
					state.cacheId = state.cache.getCacheId();
					state.cache.updateDistance(app.getLastLocationCode());

					startHtmlLoad(false);
				}
			} catch (DatabaseUnavailableException x) {
				ErrorReporter.reportException(getMainActivity(), app, x);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (app != null) {
			app.getPrimaryStore().deleteObserver(this);
			app.getCacheCodeStore().deleteObserver(this);
			app.getWaypointStore().deleteObserver(this);
			app.getFilterStore().deleteObserver(this);
			app.getUserStore().deleteObserver(this);
			app.getImageStore().deleteObserver(this);
			app.getSyncStore().deleteObserver(this);
			app.getBackupStore().deleteObserver(this);
			app.getStatsStore().deleteObserver(this);
			app.getTrackableStore().deleteObserver(this);
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// The client is detached before destroy so that no late link callbacks reach the fragment.
		// A null webView then makes the tasks and handlers skip their view work.
		if (getView() != null) {
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onLowMemory() {
		if (webView != null) {
			webView.freeMemory();
		}

		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		final Activity activity = getMainActivity();

		// Until the fragment is fully loaded and attached, every item goes to the superclass.
		if (!isLoaded() || !isReady2() || (activity == null) || (getContext() == null) || (navigator == null)) {
			return super.onOptionsItemSelected(item);
		}

		// Log menu items are tried first on the details tab; only unhandled items reach the checks
		// below.
		if (navigator.isDetailsTab() && menuHandler.handleLogMenuItem(item, app, database, getMainActivity(), this, state.cache)) {
			return true;
		}

		final int id = item.getItemId();

		if (id == R.id.menu_details_displaymap) {
			if (state.cache != null) {
				toolbarHelper.showCacheOnMap(state.cache);
				return true;
			}
		} else if (id == R.id.menu_details_navigate) {
			if (state.cache != null) {
				toolbarHelper.confirmNavigateCache(state.cache);
				return true;
			}
		} else if (id == R.id.menu_details_gotourl) {
			if (state.cache != null) {
				final String url = "https://coord.info/" + state.cache.getCode();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		} else if (id == R.id.menu_details_settings) {
			SettingsActivity.start(getContext(), "details");

			return true;
		} else if ((id == R.id.menu_details_add_favorite) || (id == R.id.menu_details_del_favorite)) {
			if (state.cache != null) {
				// toggle favorite setting in the background
				new ToggleFavoriteTask(this).execute(activity);
				return true;
			}
		} else if (id == R.id.menu_details_add_waypoint) {
			if (state.cache != null) {
				// add waypoint in the background
				new Thread(() -> addWaypoint(activity)).start();
			}
		} else if (id == R.id.menu_details_refresh) {
			checkRefreshLimit();
			return true;
		} else if (id == R.id.menu_log_manage_list_all) {
			if (state.cache != null) {
				toolbarHelper.showCacheLogs(state.cache);
				return true;
			}
		} else if (id == R.id.menu_log_manage_download) {
			if (state.cache != null) {
				new DownloadLogsDialog().showForCache(getMainActivity(), state.cache);
				return true;
			}
		} else if (id == R.id.menu_details_editnote) {
			if (state.cache != null) {
				final NoteEditDialog dialog = new NoteEditDialog();

				dialog.setup(getMainActivity(), state.cache);
				return true;
			}
		} else if (id == R.id.menu_details_add_point) {
			// add a favorite point to the cache
			if (!app.isQueryBlocked(activity) && (state.cache != null)) {
				final StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
				builder.setIcon(R.drawable.icon_log_edit);
				builder.setTitle(state.cache.getName());
				builder.setMessage(R.string.label_cache_confirm_addpoint);
				builder.setCancelable(false).setPositiveButton(R.string.button_ok, this::addFavoritePoint);
				builder.setNegativeButton(R.string.button_cancel, (dialog, position) -> dialog.cancel());
				builder.show();
				activity.invalidateOptionsMenu();
			}
		} else if (id == R.id.menu_details_del_point) {
			// remove the favorite point from the cache
			if (!app.isQueryBlocked(activity) && (state.cache != null)) {
				final StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
				builder.setIcon(R.drawable.icon_log_edit);
				builder.setTitle(state.cache.getName());
				builder.setMessage(R.string.label_cache_confirm_delpoint);
				builder.setCancelable(false).setPositiveButton(R.string.button_ok, this::removeFavoritePoint);
				builder.setNegativeButton(R.string.button_cancel, (dialog, position) -> dialog.cancel());
				builder.show();
				activity.invalidateOptionsMenu();
			}
		} else if (id == R.id.menu_details_viewhtml) {
			viewSourceHtml();
		} else if (id == R.id.menu_details_directions) {
			if (state.cache != null) {
				final long coord = state.cache.getCoordinates();
				// The latitude and longitude values are divided by 1E6 for the URL, so 47123456
				// becomes 47.123456.
				final String url = "http://maps.google.com/maps?daddr=" + (GeoUtils.latitudeOf(coord) / 1E6) + "," + (GeoUtils.longitudeOf(coord) / 1E6);

				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		} else if (id == R.id.menu_details_delete) {
			if (!app.isQueryBlocked(activity) && (state.cache != null)) {
				final StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());

				builder.setIcon(R.drawable.icon_trashcan);
				builder.setTitle(state.cache.getName());
				builder.setMessage(R.string.label_cache_confirm_delete);
				// Confirming runs UpdateCacheTask, which deletes the cache and then shows the
				// empty page.
				builder.setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, position) -> deleteCache(activity, dialog, position));
				builder.setNegativeButton(R.string.button_cancel, (dialog, position) -> dialog.cancel());
				builder.show();
			}
		} else if (id == R.id.menu_details_more) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	private void viewSourceHtml() {
		try {
			pageHtml = null;
			evaluateJavascript("(function() {return document.body.innerHTML;})();", this::processHtml);
		} catch (Exception x) {
			ErrorReporter.reportExceptionSimple(getMainActivity(), x);
		}
	}

	@SuppressLint("NewApi")
	private void evaluateJavascript(String script, ValueCallback<String> callback) {
		webView.evaluateJavascript(script, callback);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		// hasQuery is true when the service's query text equals the cache code. In that case
		// navigate, directions and delete are hidden. menu_details_navigate is set twice, and the
		// later call with !hasQuery is the one that stands.
		if (isReady2()) {
			final boolean hasCache = (state.cache != null);
			final boolean hasCoords = hasCache && (state.cache.getCoordinates() != 0);
			final MainService service = getService();
			final boolean hasQuery = (service != null)
					&& service.hasQueryText()
					&& hasCache
					&& service.getQueryText().equals(state.cache.getCode());

			if ((navigator != null) && navigator.isDetailsTab()) {
				updateMenu(menu, R.id.menu_details_refresh, hasCache, true);
				updateMenu(menu, R.id.menu_details_more, true, true);

				updateMenu(menu, R.id.menu_details_displaymap, hasCoords, false);
				updateMenu(menu, R.id.menu_details_navigate, hasCoords, false);
				updateMenu(menu, R.id.menu_details_settings, true, false);
				updateMenu(menu, R.id.menu_details_add_favorite, hasCache && !state.cache.isFavorite(), false);
				updateMenu(menu, R.id.menu_details_del_favorite, hasCache && state.cache.isFavorite(), false);
				updateMenu(menu, R.id.menu_details_add_waypoint, hasCache, false);
				updateMenu(menu, R.id.menu_details_search, false, false);
				updateMenu(menu, R.id.menu_details_editnote, hasCache, false);
				updateMenu(menu, R.id.menu_details_navigate, hasCoords && !hasQuery, false);
				updateMenu(menu, R.id.menu_details_directions, hasCoords && !hasQuery, false);
				updateMenu(menu, R.id.menu_details_delete, hasCache && !hasQuery, false);

				// Favorite point and short-link items need a premium profile. Adding a point also
				// needs a nonzero GsId, at least one available point, and a cache that is neither
				// already favorited nor owned by the user.
				final UserProfile profile = app.waitForUserProfile();
				final boolean userIsPremium = (profile != null) && profile.isPremiumMember();

				updateMenu(menu, R.id.menu_details_gotourl, hasCache && userIsPremium, false);
				updateMenu(menu, R.id.menu_details_add_point, hasCache && !state.cache.isFavorited() && (state.cache.getGsId() != 0)
						&& userIsPremium && (profile.getPointsAvailable() > 0)
						&& !state.cache.isMyOwn(), false);
				updateMenu(menu, R.id.menu_details_del_point, hasCache && state.cache.isFavorited() && (state.cache.getGsId() != 0)
						&& userIsPremium && !state.cache.isMyOwn(), false);
				updateMenu(menu, R.id.menu_details_viewhtml, hasCache, false);

				menuHandler.prepareLogMenu(menu, database, getMainActivity(), settings, state.cache);
			}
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

	// update the details page when observed data changes
	@Override
	public void update(Observable observable, Object data) {
		final Activity activity = getMainActivity();

		if ((observable == null) || isUnavailable() || (getView() == null) || (activity == null)) {
			return;
		}

		if (observable instanceof ResultState) {
			// While the service is active and the status is not completed, a new size value
			// different from lastUpdateTime updates the cache distance and the distance element. A
			// repeated value does nothing.
			if (isServiceActive()) {
				final ResultState status = (ResultState) observable;

				activity.runOnUiThread(new ChangeTracker.ChangeTask(status) {
					@Override
					public void run() {
						if (isUnavailable() || (state.cache == null)) {
							return;
						}

						final ResultState status = (ResultState) owner;

						if (!status.isCompleted()) {
							final long size = status.getSize();

							if (size != lastUpdateTime) {
								lastUpdateTime = size;
								state.cache.updateDistance(status.getSize());

								updateDistance();
							}
						}
					}
				});
			}
		} else if (observable instanceof InteractionState) {
			// Handled on the UI thread by handleStatusUpdate, which reloads when the interaction
			// has stopped.
			final InteractionState status = (InteractionState) observable;

			activity.runOnUiThread(() -> handleStatusUpdate(status));
		} else if (observable instanceof EntryChangeLog) {
			if (state.cache == null) {
				return;
			}

			final EntryChangeLog log = (EntryChangeLog) observable;

			activity.runOnUiThread(new ChangeTracker.ChangeTask(log) {
				@Override
				public void run() {
					if (isUnavailable() || (getMainActivity() == null) || (state.cache == null)) {
						return;
					}

					for (EntryChangeLog.EntryChange change : log.snapshot()) {
						if (change.target.equals(state.cache)) {
							loadCacheInBackground(state.cache.getCacheId());
							return;
						}
					}
				}
			});
		} else if (observable instanceof ItemChangeLog) {
			// Trackable ids are checked against the cache in the database on a new thread. The
			// first match posts a single reload back to the UI thread.
			if (state.cache == null) {
				return;
			}

			final ItemChangeLog log = (ItemChangeLog) observable;
			final ChangeTracker.ChangeTask task = new ChangeTracker.ChangeTask(log) {
				private void refresh() {
					loadCacheInBackground(state.cache.getCacheId());
				}

				private void scanChanges(ItemChangeLog log) {
					try {
						for (ItemChangeLog.ItemChange change : log.getEntries()) {
							if ((state.cache != null) && state.cache.hasTravelbug(database, change.detail.getId())) {
								// schedule refresh in UI thread
								getMainActivity().runOnUiThread(this::refresh);
								break;
							}
						}
					} catch (DatabaseUnavailableException x) {
						ErrorReporter.reportException(getMainActivity(), app, x);
					}
				}

				// the trackables are checked against the database in a separate thread
				@Override
				public void run() {
					if (isUnavailable() || (getMainActivity() == null) || (state.cache == null)) {
						return;
					}

					new Thread(() -> scanChanges(log)).start();
				}
			};

			activity.runOnUiThread(task);
		} else if (observable instanceof TrackedItemLog) {
			final TrackedItemLog log = (TrackedItemLog) observable;
			final ChangeTracker.ChangeTask task = new ChangeTracker.ChangeTask(log) {
				@Override
				public void run() {
					if (isUnavailable() || (getMainActivity() == null) || (state.cache == null)) {
						return;
					}

					for (TrackedItemLog.TrackedItemChange change : log.snapshot()) {
						if (change.item.equals(state.cache)) {
							if (change.isInsert() || change.isUpdate()) {
								loadCacheInBackground(state.cache.getCacheId());
							} else if (change.isDelete()) {
								// set empty details while data gets removed from UI
								showEmptyDetails();
							}

							return;
						}
					}
				}
			};

			activity.runOnUiThread(task);
		} else if (observable instanceof EmptyStateC) {
			if (state.cache == null) {
				return;
			}

			final EmptyStateC log = (EmptyStateC) observable;
			final ChangeTracker.ChangeTask task = new ChangeTracker.ChangeTask(log) {
				@Override
				public void run() {
					if (isUnavailable() || (getMainActivity() == null) || (state.cache == null)) {
						return;
					}

					for (ChangeTracker.Change change : snapshot) {
						if (change.getCount() == state.cache.getCacheId()) {
							loadCacheInBackground(state.cache.getCacheId());
							return;
						}
					}
				}
			};

			activity.runOnUiThread(task);
		} else if (observable instanceof ErrorLog) {
			// Records are drained once. Avatar records reload the whole page, and all other
			// records either wait in pendingUpdates during a page load or replace images right
			// away.
			final ErrorLog log = (ErrorLog) observable;
			final ChangeTracker.ChangeTask task = new ChangeTracker.ChangeTask(log) {
				@Override
				public void run() {
					if (isUnavailable()) {
						return;
					}

					final ArrayList<ErrorLog.ErrorRecord> entries = log.drainRecords();

					synchronized (pendingLock) {
						for (ErrorLog.ErrorRecord record : entries) {
							if ((record.status == LogImage.OwnerType.UserAvatar) && (state.cache != null)) {
								// reload cache in background so updated avatars are shown
								loadCacheInBackground(state.cache.getCacheId());
								continue;
							}

							// check if separate thread is using the web view.
							if (deferUpdates) {
								// queue updates until the page load is complete
								pendingUpdates.add(record);
							} else {
								ImageCache.replaceImages(webView, record);
							}
						}
					}
				}
			};

			activity.runOnUiThread(task);
		} else if (observable instanceof EmptyState) {
			// Deactivating and then reactivating the base fragment restarts it when this store
			// notifies.
			super.deactivate();
			super.activate();
		} else if (observable instanceof SessionState) {
			// Only the favoriting-users query started from a page link is handled. On an OK status
			// the user list is shown.
			final SessionState status = (SessionState) observable;

			if (status.getPhase() == ApiMethod.GetUsersWhoFavoritedCache) {
				final ChangeTracker.ChangeTask task = new ChangeTracker.ChangeTask(status) {
					@Override
					public void run() {
						if (isUnavailable() || (state.cache == null)) {
							return;
						}

						if (((SessionState) owner).getStatus() == HttpStatus.OK) {
							toolbarHelper.showFavoriteCacheUsers(state.cache);
						}
					}
				};

				activity.runOnUiThread(task);
			}
		} else if (observable instanceof EmptyStateB) {
			// Reloads when an updated entry's getPosition matches the id of the cache owner.
			final EmptyStateB log = (EmptyStateB) observable;
			final ChangeTracker.ChangeTask task = new ChangeTracker.ChangeTask(log) {
				@Override
				public void run() {
					for (ChangeTracker.Change change : snapshot) {
						// reload the details if the cache owner was updated
						if (change.isUpdate() && (getMainActivity() != null) && (state.cache != null)
								&& (change.getPosition() == state.cache.getOwner().getId())) {
							loadCacheInBackground(state.cache.getCacheId());
							return;
						}
					}
				}
			};

			activity.runOnUiThread(task);
		}
	}

	/**
	 * Rewrites only the distance element of the loaded page, and only when isMenuEnabled is false.
	 */
	private void updateDistance() {
		if (!isMenuEnabled() && (state.cache != null)) {
			evaluateJavascript("document.getElementById('distance').innerHTML='" + state.cache.getDistanceText() + "'", null);
		}
	}

	/**
	 * Rewrites the hint element with the note in its current decrypted or plain form. It runs
	 * after the page link toggles state.decrypted.
	 */
	private void updateHint() {
		if (state.cache != null) {
			// entity quotes are needed to avoid invalid strings
			evaluateJavascript("document.getElementById('hint').innerHTML='" + TextUtils.htmlEncode(HtmlEditor.stripLineBreaks(state.cache.getNoteHtml(state.decrypted))) + "'", null);
		}
	}

	/**
	 * The HTML is placed inside a single-quoted script string, which is why loadAttributes strips
	 * line breaks first.
	 */
	private void setAttributes(String html) {
		evaluateJavascript("document.getElementById('attributes').innerHTML='" + html + "'", null);
	}

	private void reloadAttributes() {
		// The attributes text is built on a new thread because it reads the database.
		if ((state.cache != null) && (getMainActivity() != null)) {
			new Thread(this::loadAttributes).start();
		}
	}

	private void reloadDetails() {
		startHtmlLoad(false);
	}

	/**
	 * Shows the source page built by processHtml. The null history URL matches no earlier entry.
	 */
	private void showHtml() {
		webView.loadDataWithBaseURL("velnefen://www.velnefen.com/", pageHtml, "text/html", "utf-8", null);
	}

	/**
	 * Positive-button callback of the add-point dialog. Nothing is sent if the service is gone.
	 */
	private void addFavoritePoint(DialogInterface dialog, int which) {
		final Query query = new Query(QueryType.AddFavoritePointToCache);
		query.setSource(state.cache);
		MainService service = getService();
		if (service != null) {
			service.startQuery(query);
		}
	}

	/**
	 * Positive-button callback of the remove-point dialog. Nothing is sent if the service is gone.
	 */
	private void removeFavoritePoint(DialogInterface dialog, int which) {
		final Query query = new Query(QueryType.RemoveFavoritePointFromCache);
		query.setSource(state.cache);
		MainService service = getService();
		if (service != null) {
			service.startQuery(query);
		}
	}

	private void showWayPointEdit(Waypoint waypoint) {
		final WayPointEditDialog dialog = new WayPointEditDialog();

		dialog.initialize(getMainActivity(), waypoint, 0L, true);
	}

	private void deleteCache(Activity activity, DialogInterface dialog, int itemId) {
		// delete all data for this cache in background
		new UpdateCacheTask(this).execute(activity);
	}

	private void confirmRefresh(DialogInterface dialog, int which) {
		requestCacheRefresh();
	}

	/**
	 * Asks the service to refresh the cache with at most 3 logs and 3 trackable logs. It then
	 * reloads the page with forceReload set. Callers check beforehand that a cache and a service
	 * exist.
	 */
	private void requestCacheRefresh() {
		final Query query = new Query(QueryType.RefreshCache);
		query.setSource(state.cache);
		query.setCacheCodes(state.cache.getCode());
		query.setMaxLogs(3);
		query.setMaxTrackableLogs(3);

		getService().startQuery(query);

		// update current details page
		startHtmlLoad(true);
	}

	/**
	 * Blocked queries, no cache or no service do nothing. A missing profile or no full calls left
	 * opens the limits dialog. Basic members confirm first, and others refresh at once. The
	 * message shows the remaining calls minus one, so 5 remaining reads 4. An expiry of 0 is shown
	 * as one day from now.
	 */
	private void checkRefreshLimit() {
		// open limits window or prompt for confirmation

		// no automatic calls if normal API calls are still active
		if (app.isQueryBlocked(getMainActivity())
				|| (state.cache == null)
				|| (getService() == null)) {
			return;
		}

		final UserProfile profile = app.waitForUserProfile();

		if ((profile == null) || !profile.hasFullCallsLeft()) {
			// show limits
			final LimitsDialog dialog = new LimitsDialog();

			dialog.show2(getMainActivity());
		} else if (profile.isBasicMembership()) {
			// confirm automatic call
			if (getContext() != null) {
				long expiry = profile.getFullCallsUntil();

				if (expiry == 0) {
					expiry = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
				}

				final StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
				builder.setIcon(R.drawable.icon_api);
				builder.setTitle(R.string.label_query_limit_title);
				builder.setMessage(String.format(getString(R.string.label_query_limit_info),
						profile.getFullCallsRemaining() - 1,
						DateUtils.formatDateTime(expiry)));
				builder.setCancelable(true);
				builder.setNegativeButton(R.string.button_cancel, (dialog1, which) -> {});
				builder.setPositiveButton(R.string.button_ok, this::confirmRefresh);
				builder.show();
			}
		} else {
			// OK for premium member
			requestCacheRefresh();
		}
	}

	/**
	 * Runs on a worker thread and prepares a new user waypoint for the shown cache. It gets the
	 * next code, the last map coordinate, and a description starting with the cache code and a
	 * space. It then opens the editor on the UI thread.
	 */
	private void addWaypoint(Activity activity) {
		try {
			final Waypoint waypoint = new Waypoint();
			final UserProfile profile = app.waitForUserProfile();

			if (profile != null) {
				waypoint.setDetails(profile.loadAccount(database));
			}

			waypoint.setCode(Waypoint.nextCode(database, true));
			waypoint.getWptype().setUserType();
			waypoint.setCacheId(state.cache.getCacheId());
			waypoint.setCoordinates(settings.getMapLastCoord());
			waypoint.setDateCreated(System.currentTimeMillis());
			waypoint.setComment("");
			waypoint.setDescription(state.cache.getCode() + " ");

			activity.runOnUiThread(() -> showWayPointEdit(waypoint));
		} catch (Exception x) {
			ErrorReporter.reportException(activity, app, x);
		}
	}

	/**
	 * Runs on a worker thread started by reloadAttributes. It builds the attributes text for the
	 * current layout setting and hands it to setAttributes on the UI thread.
	 */
	private void loadAttributes() {
		if (getMainActivity() != null) {
			try {
				final NetworkChecker networkChecker = new NetworkChecker(getMainActivity());
				final String html = HtmlEditor.stripLineBreaks(state.cache.getAttributesText(database, getContext(), settings.getCacheDetailsAttrLayout(), networkChecker.waitForNetwork(false)));
				getMainActivity().runOnUiThread(() -> setAttributes(html));
			} catch (Exception ex) {
				ErrorReporter.reportExceptionSimple(getMainActivity(), ex);
			}
		}
	}

	/**
	 * Holds what the page currently shows. reset clears the cache and the dialog selections but
	 * leaves cacheId and decrypted as they were, so UpdateCacheTask can still use the id it just
	 * saved.
	 */
	private static class DetailState {
		private Geocache cache;
		private int cacheId;
		private boolean decrypted;
		// log details dialog
		private LogEntry log;
		private int logId;
		// trackable details dialog
		private Travelbug trackable;

		// initialize for nothing displayed
		public void reset() {
			cache = null;
			log = null;
			trackable = null;
			logId = 0;
		}
	}
}
