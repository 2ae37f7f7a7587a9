/*
 * Runs the app's background work: polling a remote sync API and a mailbox, importing files or
 * URLs, cleaning the database, recording trails and listening for location and satellite updates.
 * onStartCommand turns the "action" extra of each start intent into a worker thread (PollThread,
 * ImportThread, DiscardRunnable, TrailRunnable or the watchdog check), and each worker holds its
 * own partial wake lock for up to ten minutes and reports through notifications and Event log
 * entries. Location listening is reference-counted: the request methods count callers and register
 * a listener once, the release methods unregister at zero, and one shared wake lock is held while
 * any listener exists. setupPoll and computeNextPoll arm an alarm that re-enters the service with
 * "pollalarm", and a finished scheduled poll arms the next one.
 */
package com.velnefen.velnefen.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import api.parser.RemoteSync;
import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Event;
import app.cache.model.EventType;
import app.cache.model.Geocache;
import app.cache.model.LogType;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.Settings;
import app.cache.model.Trail;
import app.cache.model.TrailPoint;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.cache.model.WorkQueueItem;
import app.state.ChangeTracker;
import app.state.FlagState;
import app.state.ReadyNotifier;
import app.state.ResultState;
import app.state.ValueState;
import app.cache.util.DatabaseCleaner;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.FileUtil;
import app.cache.util.GeoUtils;
import app.cache.util.ImageCache;
import app.cache.util.IntentGuard;
import app.cache.util.NetworkChecker;
import app.cache.util.ResourceException;
import app.cache.util.SpeedEstimator;
import app.cache.util.TaskExecutor;
import app.cache.util.ThreadUtil;
import app.garmerel.GpxImporter;
import app.garmerel.GpxParser;
import app.garmerel.ImportStats;
import app.garmerel.MailImporter;

import com.velnefen.velnefen.R;
import com.google.android.gms.location.FusedLocationProviderClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MainService extends Service implements Observer {
	/**
	 * Set while a PollThread runs queries and cleared in its finally block; startQuery,
	 * ACTION_QUERY and checkQueryBlocked refuse new queries while it is true.
	 */
	private boolean queryBusy;
	/**
	 * PendingIntent of the poll alarm that is currently armed; setupPoll cancels it before arming
	 * a new one, and showPollNotification keeps the waiting notification only while it is
	 * non-null.
	 */
	private PendingIntent pollAlarmIntent;
	/**
	 * Poll time last written to the Event log, so setupPoll logs "Next poll set" only when the
	 * time actually changes.
	 */
	private long lastScheduledPoll;

	/**
	 * True while a PollThread body runs; a second PollThread that finds it set only logs and, if
	 * scheduled, re-arms the alarm.
	 */
	private boolean pollRunning;
	/**
	 * Next email poll time rounded down to a whole multiple of min(60, frequency) minutes by
	 * computeNextPoll; a scheduled poll checks mail only when its start time has reached this
	 * value.
	 */
	private long pollBoundary;
	/**
	 * Guards DiscardRunnable and TrailRunnable so a second start while one is running does
	 * nothing.
	 */
	private boolean discardRunning;
	private boolean trailRunning;
	/**
	 * Partial wake locks created in onCreate when PowerManager is available and set to null in
	 * onDestroy; each worker acquires its own with a ten-minute timeout, so a stuck worker cannot
	 * keep the CPU awake longer.
	 */
	private PowerManager.WakeLock queryWakeLock;
	private PowerManager.WakeLock importUrlWakeLock;
	private PowerManager.WakeLock discardWakeLock;
	private PowerManager.WakeLock trailStartWakeLock;
	private PowerManager.WakeLock watchdogWakeLock;
	/**
	 * Shared by the trail listener, the location listener and the GNSS callback; acquired when the
	 * first of them starts and released only when none is left.
	 */
	private PowerManager.WakeLock geoWakeLock;
	/**
	 * Parts of the current query notification as last passed to showEventNotification: the
	 * message, the part shown in brackets after it, and the text line; the progress setters redraw
	 * from these so unchanged parts are kept.
	 */
	private String queryTitle;
	private String queryDetail;
	private String queryFooter;
	/**
	 * Latest satellite status from GnssCallback; set to null when GNSS stops or the callback is
	 * unregistered, and 0 is the time to first position until one arrives.
	 */
	private GnssStatus gnssStatus;
	private int timeToFirstFix;

	/**
	 * Imports one file path or URL: a directory or a ".zip" goes through GpxImporter, a ".gpx"
	 * through GpxParser, and any other extension is fetched or decoded but not imported. A result
	 * notification follows each import, and images and map tiles are then downloaded when
	 * something was imported.
	 */
	private class ImportThread extends Thread {
		private final String url;
		private final boolean deleteFile;

		ImportThread(String url, boolean deleteFile) {
			this.url = url;
			this.deleteFile = deleteFile;
		}

		@Override
		public void run() {
			// On a single-core device the thread drops to background priority so the user
			// interface keeps the only CPU.
			if (Runtime.getRuntime().availableProcessors() == 1) {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			}
			if (importUrlWakeLock != null)
				importUrlWakeLock.acquire(TimeUnit.MINUTES.toMillis(10));
			String filename = null;
			try {
				// The start time doubles as the import id: it tags the Event entries, is passed to
				// the importers and ends up in the result notification's link.
				long importId = System.currentTimeMillis();
				setImportNotification(true);
				if (this.url.startsWith("file://") && this.url.length() > 7) {
					filename = this.url.substring(7);
					filename = URLDecoder.decode(filename, "UTF-8");
					Event.write(MainService.this.application, MainService.this.database, EventType.Import,
							filename, 0, importId);
				} else {
					Event.write(MainService.this.application, MainService.this.database, EventType.Import,
							this.url, 0, importId);
					// Any other URL is downloaded into the app's storage directory and the local
					// copy is imported from there.
					filename = FileUtil.downloadFile(this.url, MainApplication.storageDir,
							null);
				}
				// The shared stats object is reset before every import, so the result notification
				// counts only this import.
				importStats.reset();
				importStats.markAborted();
				// Without a user profile nothing is imported, but the finally block still deletes
				// the file when asked and clears the import notification.
				UserProfile userProfile = application.waitForUserProfile();
				if (userProfile != null) {
					if (new File(filename).isDirectory()) {
						new GpxImporter(MainService.this, database, userProfile.getUsername(),
								importId, importStats).importFile(filename, deleteFile);
						notifyImportResult(importStats, importId);
					} else {
						String extension = FileUtil.getFileExtension(filename);
						if (extension.equals(".gpx")) {
							GpxParser.parse(MainService.this, filename, database,
									userProfile.getUsername(), importId, importStats);
							notifyImportResult(importStats, importId);
						} else if (extension.equals(".zip")) {
							// The archive is passed with deleteFile false because the finally
							// block below deletes the downloaded or given file itself when
							// deleteFile is set.
							new GpxImporter(MainService.this, database, userProfile.getUsername(),
									importId, importStats).importFile(filename, false);
							notifyImportResult(importStats, importId);
						}
					}
					// Images and map tiles are fetched only when something was imported, the
					// setting allows it and a network comes up; the stats become the idle
					// notifier's owner so update() can log the counts when the download ends.
					if (importStats.hasResults() && settings.isMapCacheDownload()
							&& connectivity.waitForNetwork(true)) {
						observable.getIdle().setOwner(importStats);
						ImageCache.downloadAll(application, database, importStats,
								settings.getMapTileReload(), observable);
					}
				}
			} catch (Throwable t) {
				// Any failure, including a failed download or an unreadable path, becomes an error
				// notification instead of ending the thread silently.
				reportError(t);
			} finally {
				// Cleanup runs on success and failure alike: optional delete, a change signal on
				// the file store so its observers reload, the import notification removed and the
				// wake lock released.
				if (filename != null && deleteFile)
					new File(filename).delete();
				application.getFileStore().setChanged();
				setImportNotification(false);
				if (importUrlWakeLock != null)
					importUrlWakeLock.release();
			}
		}
	}

	/**
	 * Drives one trail recording: it takes a trail request, turns the service into a foreground
	 * service with a trail notification, and then, every trailMinTime seconds, saves the latest
	 * tracked position as a point until trailStarted is cleared. The restart flag only changes the
	 * text of the TrailStart event.
	 */
	private class TrailRunnable implements Runnable {
		private final boolean restart;

		TrailRunnable(boolean restart) {
			this.restart = restart;
		}

		@Override
		public void run() {
			// A second trail_start while the loop runs is ignored, so one trail never gets two
			// writers.
			if (!trailRunning) {
				trailRunning = true;
				if (trailStartWakeLock != null)
					trailStartWakeLock.acquire(TimeUnit.MINUTES.toMillis(10));
				// requestTrail counts one trail request and registers the trail listener; the
				// release in the finally block gives that request back.
				if (requestTrail(false, true)) {
					try {
						Event.logWithNumber(MainService.this.application,
								MainService.this.database, EventType.TrailStart,
								restart ? "Restarted by Android" : "", 0);
						showTrailNotification();
						// The trail id is stored so restoreTrail can resume this trail when the
						// system restarts the service.
						settings.setIntPref("TrailInProgress", trail.getId());
						// TRAIL_ADD is handled on the main looper by ServiceHandler, which
						// registers trackListener with the trail min time and distance settings.
						Message msg = handler.obtainMessage();
						msg.arg1 = 1;
						handler.sendMessage(msg);
						// Coordinates of the last saved point; 0 means no point has been saved yet
						// in this run.
						long lastEncodedPoint = 0;
						do {
							// A point is saved only after a position has arrived and only when it
							// differs from the last saved one, so a device standing still adds no
							// duplicate points between sleeps.
							if (lastTrackCode != 0
									&& (lastEncodedPoint == 0 || lastEncodedPoint != lastTrackCode)) {
								TrailPoint trailPoint = new TrailPoint(lastTrackCode,
										lastTrackAltitude);
								// Points are added to the trail under trailLock.
								synchronized (trailLock) {
									trail.addPoint(trailPoint);
								}
								String detail = trail.formatDistance(settings.getDistanceUnit()) + " "
										+ trail.getDurationText();
								updateNotificationText(NOTE_TRAILTRACK, trailNotification, detail);
								trailPoint.save(MainService.this.database);
								// The first saved point switches the notification to the
								// track-start icon.
								if (lastEncodedPoint == 0) {
									MainService.this.setNotificationIcon(NOTE_TRAILTRACK,
											MainService.this.trailNotification,
											R.drawable.icon_track_start);
								}
								lastEncodedPoint = trailPoint.getCoordinates();
							}
							// The loop wakes every trailMinTime seconds and ends within one sleep
							// after releaseTrailRecording clears trailStarted.
							ThreadUtil.sleep(settings.getTrailMinTime() * 1000);
						} while (isTrailStarted());
					} catch (Throwable t) {
						releaseTrail();
						reportError(t);
					} finally {
						releaseTrail();
						// The 10-minute timeout may already have released the lock.
						if (trailStartWakeLock != null && trailStartWakeLock.isHeld())
							trailStartWakeLock.release();
						// TRAIL_REMOVE makes the main-looper handler unregister trackListener.
						Message msg = handler.obtainMessage();
						msg.arg1 = 2;
						handler.sendMessage(msg);
						// Clearing the stored trail id keeps restoreTrail from resuming a trail
						// that has ended.
						settings.setIntPref("TrailInProgress", 0);
						Event.logWithNumber(MainService.this.application,
								MainService.this.database, EventType.TrailStop, "", 0);
						stopTrailNotification();
						trailRunning = false;
					}
				} else {
					// When the trail request fails, no notification or loop is started and the
					// guard is cleared so a later start can try again.
					if (trailStartWakeLock != null)
						trailStartWakeLock.release();
					trailRunning = false;
				}
			}
		}
	}

	/**
	 * Values of msg.arg1 understood by ServiceHandler.
	 */
	public static final int TRAIL_ADD = 1;
	public static final int TRAIL_REMOVE = 2;
	/**
	 * Internal codes that onStartCommand maps the "action" string extra to before dispatching.
	 */
	public static final int ACTION_QUERY = 0;
	public static final int ACTION_POLL = 1;
	public static final int ACTION_POLLALARM = 2;
	public static final int ACTION_POLLCHANGED = 3;
	public static final int ACTION_DISCARD = 4;
	public static final int ACTION_IMPORTURL = 5;
	public static final int ACTION_TRAILSTART = 6;
	public static final int ACTION_WATCHDOG = 7;
	public static final int ACTION_FOREGROUND_SERVICE = 8;
	/**
	 * Notification ids; createNotification picks the channel and the ongoing or auto-cancel flag
	 * from these.
	 */
	public static final int NOTE_QUERY = 1;
	public static final int NOTE_POLL = 2;
	public static final int NOTE_ERROR = 3;
	private static final int NOTE_IMPORTRESULT = 5;
	private static final int NOTE_DISCARD = 6;
	private static final int NOTE_IMPORT = 7;
	private static final int NOTE_TRAILTRACK = 8;
	private static final int NOTE_WILLATTEND = 10;
	private static final int NOTE_MAIL = 9;
	public static final int NOTE_FOREGROUND = 11;
	private static final int NOTE_TRAILSTART = 13;

	/**
	 * LocalBinder returned from onBind, which hands same-process clients a direct reference to
	 * this service.
	 */
	private final IBinder binder;
	private final Object trailLock;
	private final Handler handler;
	private String queryText;
	private long queryValue;
	private String previousQuery;
	private long previousQueryValue;
	/**
	 * Speed estimator fed by each trail-mode position; setQuery resets it when a destination is
	 * set while none was.
	 */
	private SpeedEstimator trackWriter;
	/**
	 * Executor for image and tile downloads with five as its constructor argument; its idle
	 * notifier carries the stats owner and reports completion to update().
	 */
	private final TaskExecutor observable;
	/**
	 * Polls and imports keep separate stats so a poll and an import running at the same time do
	 * not mix their counts.
	 */
	private final ImportStats pollResult;
	private final ImportStats importStats;
	private DatabaseWrapper database;
	private MainApplication application;
	private Settings settings;
	private NotificationCompat.Builder pollNotification;
	private long nextPollTime;
	/**
	 * Packed latitude and longitude of the last known position; 0 means no position yet.
	 */
	private long lastLocationCode;
	private int lastAccuracy;
	private int lastAltitude;
	/**
	 * Last position and altitude reported by TrackListener, read by the trail loop each time it
	 * wakes.
	 */
	private long lastTrackCode;
	private int lastTrackAltitude;
	private NotificationCompat.Builder trailNotification;
	private Trail trail;
	private boolean trailStarted;
	private boolean trailPaused;
	private TrackListener trackListener;
	private NetworkChecker connectivity;
	/**
	 * Number of callers holding each kind of location request; a listener is registered on the
	 * first request and removed when the count returns to zero.
	 */
	private int trailRequests;
	private boolean trailRestarting;
	private long lastSpeed;
	private int locationRequests;
	private int gnssRequests;
	/**
	 * Trail provider is chosen for fine accuracy, the general location provider for medium
	 * accuracy.
	 */
	private String trailProvider;
	private PositionListener trailListener;
	private String locationProvider;
	private PositionListener locationListener;
	private LocationManager locationManager;
	private GnssCallback gnssCallback;
	/**
	 * Query handed over by startQuery and picked up by ACTION_QUERY when query_id is 0.
	 */
	private Query pendingQuery;
	/**
	 * Query whose progress notification is showing; set by showQuery, cleared by finishQuery, and
	 * the progress setters do nothing while it is null.
	 */
	private Query currentQuery;
	/**
	 * Serializes releaseAllRequests and resumeRequests so a release and a resume cannot interleave
	 * their listener changes.
	 */
	private final ReentrantLock stateLock;

	/**
	 * Only in-memory state is set up here; system services are looked up in onCreate because a
	 * Service has no usable Context while it is being constructed.
	 */
	public MainService() {
		binder = new LocalBinder();
		trailLock = new Object();
		handler = new ServiceHandler(this);
		queryText = "";
		previousQuery = "";
		observable = new TaskExecutor(5);
		pollResult = new ImportStats();
		importStats = new ImportStats();
		trailRequests = 0;
		locationRequests = 0;
		gnssRequests = 0;
		lastLocationCode = 0L;
		lastAccuracy = 0;
		lastAltitude = 0;
		trailProvider = null;
		locationProvider = null;
		trailListener = null;
		locationListener = null;
		gnssCallback = null;
		stateLock = new ReentrantLock();
	}

	/**
	 * Runs on the main looper and holds the service weakly, so messages still queued do not keep a
	 * destroyed service in memory.
	 */
	private static class ServiceHandler extends Handler {
		WeakReference<MainService> serviceRef;

		ServiceHandler(MainService service) {
			super(Looper.getMainLooper());
			serviceRef = new WeakReference<MainService>(service);
		}

		@SuppressLint("WrongConstant")
		@Override
		public void handleMessage(@NonNull Message msg) {
			MainService service = serviceRef.get();
			if (service.locationManager != null) {
				switch (msg.arg1) {
				case TRAIL_ADD:
					// Without location permission the track listener is not registered at all.
					if (!service.hasLocationPermission(true))
						return;
					// The trail minimum time setting is in seconds and is converted to
					// milliseconds for the location manager.
					service.locationManager.requestLocationUpdates(service.trailProvider,
							(service.settings.getTrailMinTime() * 1000),
							service.settings.getTrailMinDistance(), service.trackListener);
					break;
				case TRAIL_REMOVE:
					service.locationManager.removeUpdates(service.trackListener);
					break;
				}
			}
		}
	}

	/**
	 * Listener for either the trail provider (trailMode true) or the general location provider;
	 * both publish every position to the filter store, but only trail mode overwrites the last
	 * position each time and feeds the speed estimator.
	 */
	private static class PositionListener implements LocationListener {
		WeakReference<MainService> serviceRef;
		private final boolean trailMode;

		PositionListener(MainService service, boolean trailMode) {
			this.serviceRef = new WeakReference<MainService>(service);
			this.trailMode = trailMode;
		}

		@Override
		public void onLocationChanged(Location location) {
			MainService service = serviceRef.get();
			if (location != null && service != null) {
				long locationTime = System.currentTimeMillis();
				// Latitude and longitude become integer micro-degrees before packing, so 52.5
				// degrees becomes 52500000.
				long locationCode = GeoUtils.pack((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
				// In location mode only the very first position fills the last-position fields;
				// trail mode overwrites them on every update. Speed is kept in thousandths of
				// metres per second, so 1.5 m/s is stored as 1500.
				if (trailMode || service.lastLocationCode == 0L) {
					service.lastLocationCode = locationCode;
					service.lastAccuracy = (int) location.getAccuracy();
					service.lastAltitude = (int) location.getAltitude();
					service.lastSpeed = (long) (location.getSpeed() * 1000.0f);
				}
				if (trailMode) {
					service.trackWriter.addSample(locationCode, locationTime);
				}
				// Every position is published with its mode, altitude, accuracy and speed; -1
				// marks a position that carries no speed.
				ResultState filterStore = service.application.getFilterStore();
				filterStore.beginChange();
				filterStore.setSuccess(trailMode, locationCode, (int) location.getAltitude(),
						(int) location.getAccuracy(),
						location.hasSpeed() ? (long) (location.getSpeed() * 1000.0f) : -1L);
				filterStore.notifyChanged();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			MainService service = serviceRef.get();
			if (service != null) {
				ResultState filterStore = service.application.getFilterStore();
				filterStore.beginChange();
				// A disabled provider is published as a failure with the GPS-not-found message.
				filterStore.setFailure(trailMode, false,
						service.getString(R.string.error_gps_not_found));
				filterStore.notifyChanged();
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			MainService service = serviceRef.get();
			if (service != null) {
				// When a provider comes back the location manager is set up again so both
				// providers are chosen afresh, and the failure state is cleared.
				service.initLocationManager();
				ResultState filterStore = service.application.getFilterStore();
				filterStore.beginChange();
				filterStore.setFailure(trailMode, true, null);
				filterStore.notifyChanged();
			}
		}
	}

	/**
	 * Feeds the trail loop: each update overwrites lastTrackCode and lastTrackAltitude, and
	 * provider changes swap the trail notification icon between stop and start.
	 */
	private static class TrackListener implements LocationListener {
		private final MainService service;

		TrackListener(MainService service) {
			this.service = service;
		}

		@Override
		public void onLocationChanged(Location location) {
			service.lastTrackCode = GeoUtils.encodeLocation(location);
			service.lastTrackAltitude = (int) location.getAltitude();
		}

		@Override
		public void onProviderDisabled(String provider) {
			service.setNotificationIcon(NOTE_TRAILTRACK, service.trailNotification,
					R.drawable.icon_track_stop);
		}

		@Override
		public void onProviderEnabled(String provider) {
			service.setNotificationIcon(NOTE_TRAILTRACK, service.trailNotification,
					R.drawable.icon_track_start);
		}
	}

	/**
	 * Records GNSS state for readers of getGnssStatus and getTimeToFirstFix.
	 */
	private static class GnssCallback extends GnssStatus.Callback {
		private final WeakReference<MainService> serviceRef;

		GnssCallback(MainService service) {
			serviceRef = new WeakReference<MainService>(service);
		}

		@Override
		public void onFirstFix(int ttff) {
			MainService service = serviceRef.get();
			// Time to first position is stored in milliseconds and the export store is flagged so
			// its observers refresh.
			service.timeToFirstFix = ttff;
			FlagState exportStore = service.application.getExportStore();
			exportStore.beginChange();
			exportStore.setFlag();
			exportStore.notifyChanged();
		}

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			serviceRef.get().gnssStatus = status;
		}

		@Override
		public void onStarted() {
		}

		@Override
		public void onStopped() {
			MainService service = serviceRef.get();
			// Stopped GNSS clears the status and resets the time to first position to 0.
			service.gnssStatus = null;
			service.timeToFirstFix = 0;
		}

	}

	/**
	 * Performs one poll on a thread named "Poll" with a 4 MiB stack: work-queue items first, then
	 * the mailbox, then saved or on-demand queries, then a result notification. Scheduled polls
	 * come from the alarm and re-arm it when they finish.
	 */
	private class PollThread extends Thread {
		private final boolean scheduled;
		private final boolean checkMail;
		private final boolean pollQueries;
		private final boolean pollAllowed;
		private final Query pendingQuery;

		/**
		 * scheduled marks a run started by the alarm; checkMail and pollQueries select the two
		 * optional phases; pendingQuery is the one query run by an unscheduled poll. pollAllowed
		 * is always set true, so the work queue is processed on every run.
		 */
		PollThread(boolean scheduled, boolean checkMail, boolean pollQueries, Query pendingQuery) {
			super(null, null, "Poll", (1024 * 1024 * 4));
			this.scheduled = scheduled;
			this.checkMail = checkMail;
			this.pollQueries = pollQueries;
			this.pollAllowed = true;
			this.pendingQuery = pendingQuery;
		}

		/**
		 * Imports mail into pollResult and then downloads images and tiles for it when the
		 * settings and network allow.
		 */
		private void pollMailbox(ImportStats pollResult, long importId) throws Exception {
			DebugLog.log(this, "pollMailBox starts");
			Event.write(MainService.this.application, MainService.this.database, EventType.EmailPoll,
					"", 0, importId);
			// The reset drops counts from work-queue items run earlier in this poll, so the result
			// notification covers mail and the queries that follow.
			pollResult.reset();
			MailImporter mailImporter = new MailImporter(MainService.this, MainService.this.database,
					importId);
			mailImporter.importMail(MainService.this, pollResult);
			if (pollResult.hasResults() && MainService.this.settings.isMapCacheDownload()
					&& MainService.this.connectivity.waitForNetwork(true)) {
				observable.getIdle().setOwner(pollResult);
				ImageCache.downloadAll(MainService.this.application, MainService.this.database,
						pollResult, MainService.this.settings.getMapTileReload(), observable);
			}
			DebugLog.log(this, "pollMailBox ends");
		}

		/**
		 * Runs one query against the remote sync manager. Without an authenticated session only
		 * finishQuery runs; otherwise it shows the query notification, logs start and end events,
		 * dispatches on the query type, saves the run date of stored queries and downloads images
		 * for new results. Errors are logged, and shown to the user only for unscheduled runs.
		 */
		void runQuery(Query query, ImportStats pollResult, long importId) {
			try {
				if (MainService.this.checkAuthenticated()) {
					MainService.this.showQueryStart(query);
					Event.write(MainService.this.application, MainService.this.database, EventType.QueryStarted,
							MainService.this.queryTitle, 0, importId);
					RemoteSync sync = MainService.this.application.getDownloadManager();
					switch (query.getType()) {
					case RefreshCache:
						// notifyImportResult shows nothing for stats that report isComplete(); the
						// types marked complete here and below report through their own screens.
						pollResult.markComplete();
						// After a successful refresh of an enabled query the cache's detail screen
						// is opened directly.
						if (sync.refreshGeocache(query, null, importId) && query.isEnabled()) {
							Geocache geocache = Geocache.findByGcCode(MainService.this.database,
									query.getCacheCodes());
							if (geocache != null) {
								Intent intent = new Intent(MainService.this.application.getApplicationContext(),
										MainActivity.class);
								intent.setAction("show_cache");
								intent.putExtra("cache_id", geocache.getCacheId());
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								MainService.this.startActivity(intent);
							}
						}
						break;
					case GetAnotherUsersProfile:
						if (sync.syncOtherUserProfile(query)) {
							sync.syncUserGallery(query);
						}
						break;
					case Query:
						sync.searchGeocaches(query, pollResult, importId);
						break;
					case MapViewport:
					case MapPointRadius:
						// Map and list searches mark their stats with markAborted;
						// notifyImportResult reads isAborted() to title new caches as caches
						// rather than logs.
						pollResult.markAborted();
						sync.searchGeocaches(query, pollResult, importId);
						break;
					case UploadLogs:
						sync.syncAll(query);
						break;
					case RefreshCacheList:
						pollResult.markAborted();
						sync.searchByCodes(query, pollResult, importId);
						break;
					case GetCacheLogs:
						sync.syncCacheLogs(query, pollResult, importId);
						break;
					case GetGeoTour:
						pollResult.markComplete();
						sync.syncGeoTour(query, pollResult, importId);
						break;
					case GetGeoTours:
						sync.syncGeoTours(query, pollResult, importId);
						break;
					case GetGeoTourCaches:
						pollResult.markAborted();
						sync.syncGeoTourCaches(query, pollResult, importId);
						break;
					case GetTravelBugLogs:
						sync.syncTrackableLogs(query, pollResult, importId);
						break;
					case UpdateCacheNote:
						sync.updateCacheNote(query.getSource());
						break;
					case DeleteCacheNote:
						sync.deleteCacheNote(query.getSource());
						break;
					case GetAttributeTypes:
						// Attribute types, countries and states arrive as three separate
						// work-queue items, so each shows its own step out of three.
						MainService.this.setQueryStep(1, 3, "GetAttributeTypes");
						sync.syncAttributeTypes();
						break;
					case GetCountries:
						MainService.this.setQueryStep(2, 3, "GetCountries");
						sync.syncCountries();
						break;
					case GetStates:
						MainService.this.setQueryStep(3, 3, "GetStates");
						sync.syncStates();
						break;
					case getYourApiLimits:
						sync.syncYourLimits();
						break;
					case GetYourUserProfile:
						// The seven profile steps are chained so each runs only when the previous
						// returned true; the first failure stops the chain and leaves the progress
						// on that step.
						MainService.this.setQueryStep(1, 7, "GetYourUserProfile");
						if (sync.syncYourProfile()) {
							MainService.this.setQueryStep(2, 7, "GetYourUserSouvenirs");
							if (sync.syncUserSouvenirs()) {
								MainService.this.setQueryStep(3, 7, "GetBookmarkListsForUser");
								if (sync.syncBookmarkLists()) {
									MainService.this.setQueryStep(4, 7, "GetOwnedTrackables");
									if (sync.syncOwnedTrackables(query)) {
										MainService.this.setQueryStep(5, 7, "GetUsersTrackables");
										if (sync.syncUsersTrackables(query)) {
											MainService.this.setQueryStep(6, 7, "SaveUserWaypoints");
											if (sync.syncUserWaypoints()) {
												MainService.this.setQueryStep(7, 7, "GetUserGallery");
												// The user record is found or created from the
												// stored reference code, and the query's result
												// count, search text and label carry the user's id,
												// name and code into syncUserGallery.
												User user = User.findOrCreateByGsId(MainService.this.database,
														MainService.this.settings.getUserReferenceCode());
												query.setResultCount(user.getId());
												query.setSearchText(user.getName());
												query.setLabel(user.getGsIdText());
												if (sync.syncUserGallery(query)) {
													MainService.this.application.getTrackableStore().reset();
												}
											}
										}
									}
								}
							}
							break;
						}
						break;
					case GetPocketQueryList:
						pollResult.markAborted();
						sync.syncPocketQueryList();
						break;
					case GetPocketQueryData:
						pollResult.markAborted();
						sync.syncPocketQuery(query, pollResult, importId);
						break;
					case GetUsersGeocacheLogs:
						sync.syncUserCacheLogs(query, pollResult, importId);
						break;
					case AddFavoritePointToCache:
						sync.addFavorite(query);
						break;
					case RemoveFavoritePointFromCache:
						sync.removeFavorite(query);
						break;
					case CreateUserWaypoint:
						sync.syncUserWaypoints();
						break;
					case UpdateUserWaypoint:
						sync.updateUserWaypoint(query);
						break;
					case DeleteUserWaypoint:
						sync.deleteUserWaypoint(query);
						break;
					case GetImagesForGeocache:
						sync.syncCacheImages(query);
						break;
					case GetUsersWhoFavoritedCache:
						sync.syncCacheFavoritedBy(query);
						break;
					default:
						break;
					}
					// Only stored queries, with a non-zero id, get a run date and are saved;
					// transient queries such as those from startQuery are not written.
					if (query.getQueryId() != 0) {
						query.setRunDate(System.currentTimeMillis());
						query.save(MainService.this.database);
					}
					// Unlike imports, this download does not wait for a network first.
					if (pollResult.hasResults() && MainService.this.settings.isMapCacheDownload()) {
						observable.getIdle().setOwner(pollResult);
						ImageCache.downloadAll(MainService.this.application, MainService.this.database,
								pollResult, MainService.this.settings.getMapTileReload(), observable);
					}
					Event.write(MainService.this.application, MainService.this.database, EventType.QueryEnded,
							MainService.this.queryTitle, 0, importId);
					return;
				}
			} catch (Throwable t) {
				Event.logThrowable(MainService.this.application, MainService.this.database, t);
				// Scheduled runs only log errors, so a failing background poll does not raise an
				// error notification each time.
				if (!this.scheduled)
					MainService.this.reportError(t);
			} finally {
				// finishQuery runs on every path, including the early return and the
				// unauthenticated case, so the query notification never outlives the query.
				MainService.this.finishQuery(query);
			}
		}

		@Override
		public void run() {
			// A second poll is dropped, but a scheduled one still leaves the foreground state and
			// re-arms the alarm so polling goes on.
			if (pollRunning) {
				Event.log(MainService.this.application, MainService.this.database, EventType.Info,
						"Polltask ignored because another one is already running");
				if (this.scheduled) {
					// On Android O and later the alarm start made the service foreground; it
					// leaves that state here unless a trail is recording, which needs the
					// foreground state to continue.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isTrailStarted()) {
						stopForeground(STOP_FOREGROUND_DETACH);
					}
					setupPoll();
				}
			} else {
				if (queryWakeLock != null)
					queryWakeLock.acquire(TimeUnit.MINUTES.toMillis(10));
				// The start time serves as import id and as "now" for isDue and for the
				// pollBoundary check.
				long importId = System.currentTimeMillis();
				try {
					pollRunning = true;
					DebugLog.log(this, "Starting a poll");
					if (Runtime.getRuntime().availableProcessors() == 1) {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					}
					pollResult.reset();
					// Every phase needs a network; without one only the finally block runs, which
					// still notifies, re-arms and clears the flags.
					if (MainService.this.connectivity.waitForNetwork(true)) {
						Iterator<WorkQueueItem> it;
						if (pollAllowed) {
							// All queued items are loaded oldest first; runQuery catches its own
							// errors, so each item is deleted whether or not its query succeeded,
							// and unknown item types are deleted without running.
							it = WorkQueueItem.loadOldest(MainService.this.database, Integer.MAX_VALUE).iterator();
							while (it.hasNext()) {
								WorkQueueItem item = it.next();
								Query query;
								DebugLog.log(this, "WorwQueueItem " + item.getType().toString());
								switch (item.getType()) {
								case UpdateCacheNote:
									Geocache geocache = Geocache.findById(MainService.this.database, item.getData());
									query = new Query(QueryType.UpdateCacheNote);
									query.setSource(geocache);
									runQuery(query, pollResult, importId);
									break;
								case DeleteCacheNote:
									geocache = Geocache.findById(MainService.this.database, item.getData());
									query = new Query(QueryType.DeleteCacheNote);
									query.setSource(geocache);
									runQuery(query, pollResult, importId);
									break;
								case GetAttributeTypes:
									runQuery(new Query(QueryType.GetAttributeTypes), pollResult, importId);
									break;
								case GetCountries:
									runQuery(new Query(QueryType.GetCountries), pollResult, importId);
									break;
								case GetStates:
									runQuery(new Query(QueryType.GetStates), pollResult, importId);
									break;
								default:
									break;
								}
								item.delete(MainService.this.database);
							}
						}
						// The polling notification is shown for scheduled and mail polls, not for
						// a plain on-demand query.
						if (scheduled || checkMail) {
							showPollNotification(true);
						}
						// An unscheduled mail poll always reads mail; a scheduled one only when
						// email polling is on and the run started at or after pollBoundary. With a
						// 30-minute frequency armed at 10:07 UTC, the boundary is 10:30 UTC, so an
						// alarm run for a query due at 10:15 skips the mailbox.
						if (this.checkMail
								&& (!this.scheduled || (MainService.this.settings.isEmailPoll() && importId >= pollBoundary))) {
							pollMailbox(pollResult, importId);
						}
						// Scheduled runs execute every stored query due at the run's start time;
						// unscheduled runs execute only the handed-over query, and neither runs
						// while another query holds queryBusy.
						if (this.pollQueries && (!this.scheduled || MainService.this.settings.isQueryPoll())
								&& !queryBusy) {
							queryBusy = true;
							if (this.scheduled) {
								for (Query query : Query.loadAll(MainService.this.database)) {
									if (query.isDue(importId)) {
										runQuery(query, pollResult, importId);
									}
								}
							} else {
								runQuery(this.pendingQuery, pollResult, importId);
							}
						}
					}
				} catch (ResourceException e) {
					// ResourceException carries its own localized message; any other failure is
					// described by ErrorReporter.
					handleQueryError(e);
				} catch (Throwable t) {
					reportError(t);
				} finally {
					// The result notification, alarm re-arming, notification switch back to
					// waiting, flag reset and wake lock release run on every path, including when
					// no network came up.
					notifyImportResult(pollResult, importId);
					if (this.scheduled) {
						// The foreground state the alarm's start needed ends with the poll
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isTrailStarted()) {
							stopForeground(STOP_FOREGROUND_DETACH);
						}
						setupPoll();
					}
					showPollNotification(false);
					pollRunning = false;
					queryBusy = false;
					if (queryWakeLock != null)
						queryWakeLock.release();
					DebugLog.log(this, "PollTask ended");
				}
			}
		}
	}

	class LocalBinder extends Binder {
		MainService getService() {
			return MainService.this;
		}
	}

	/**
	 * Dispatches each start intent by its "action" extra to a worker thread or foreground change,
	 * and returns START_STICKY so the system restarts the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A null intent means the system restarted the sticky service; the only work then is
			// resuming a trail that was in progress.
			if (intent == null) {
				if (!ensureDatabase()) {
					return START_NOT_STICKY;
				}
				restoreTrail(this.database);
			} else {
				IntentGuard.checkIntent(this, intent);
				String action = intent.getAction();
				// For VIEW intents the data URI is only logged.
				if (!(action == null || !action.equals("android.intent.action.VIEW"))) {
					Uri data = intent.getData();
					if (data != null) {
						DebugLog.log(this, data.toString());
					}
				}
				// Nothing can run without the database, and START_NOT_STICKY keeps the system from
				// restarting the service into the same state.
				if (!ensureDatabase()) {
					return START_NOT_STICKY;
				}
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String action2 = extras.getString("action");
					if (action2 != null) {
						// Unknown action strings keep -1 and reach the default branch, which logs
						// them.
						int c = -1;
						switch (action2) {
						case "poll":
							c = ACTION_POLL;
							break;
						case "poll_changed":
							c = ACTION_POLLCHANGED;
							break;
						case "pollalarm":
							c = ACTION_POLLALARM;
							break;
						case "discard":
							c = ACTION_DISCARD;
							break;
						case "import_url":
							c = ACTION_IMPORTURL;
							break;
						case "query":
							c = ACTION_QUERY;
							break;
						case "trail_start":
							c = ACTION_TRAILSTART;
							break;
						case "foreground_service":
							c = ACTION_FOREGROUND_SERVICE;
							break;
						case "watchdog":
							c = ACTION_WATCHDOG;
							break;
						default:
						}
						switch (c) {
						case ACTION_POLL: // poll
							new PollThread(false, true, false, null).start();
							break;
						case ACTION_POLLALARM: // pollalarm
							// From Android O the alarm starts this service in the foreground (see
							// setupPoll), which must then call startForeground.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isTrailStarted()) {
								Intent listIntent = new Intent(getApplicationContext(), MainActivity.class);
								listIntent.setAction("show_query_list");
								Notification pollNote = buildNotification(NOTE_POLL, R.drawable.notify_download,
										getString(R.string.note_polling_title), getString(R.string.note_polling_text2),
										listIntent, false).second;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
									startForeground(NOTE_POLL, pollNote, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
								} else {
									startForeground(NOTE_POLL, pollNote);
								}
							}
							// Scheduled poll: mail is checked when email polling is enabled, and
							// stored queries are always considered.
							new PollThread(true, settings.isEmailPoll(), true, null).start();
							break;
						case ACTION_POLLCHANGED: // poll_changed
							// setupPoll reads the database, so it runs on its own thread.
							new Thread(MainService.this::setupPoll).start();
							break;
						case ACTION_DISCARD: // discard
							startDiscard();
							break;
						case ACTION_IMPORTURL: // import_url
							startImport(extras.getString("url"), extras.getBoolean("delete", false));
							break;
						case ACTION_QUERY: // query
							try {
								// query_id 0 selects the query handed over by startQuery; any
								// other id is loaded from the database. Nothing starts while a
								// query is already running.
								int queryId = extras.getInt("query_id");
								Query query = queryId == 0 ? this.pendingQuery
										: Query.loadById(this.database, queryId);
								if (query != null && !queryBusy) {
									new PollThread(false, false, true, query).start();
								}
							} catch (DatabaseUnavailableException e) {
								// When the database is unavailable the main screen opens with the
								// error text instead of running the query.
								Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
								mainIntent.putExtra("errortext", ErrorReporter.describeThrowable(e));
								mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(mainIntent);
							}
							break;
						case ACTION_TRAILSTART: // trail_start
							boolean restart = extras.getBoolean("restart");
							new Thread(new TrailRunnable(restart)).start();
							break;
						case ACTION_WATCHDOG: // watchdog
							new Thread(MainService.this::checkCurrentEvents).start();
							break;
						case ACTION_FOREGROUND_SERVICE: // foreground_service
							// Sent by showTrailNotification on Android O and later; the bundled
							// notification becomes the foreground notification, typed as location
							// on Android Q and later.
							Bundle extraBundle = intent.getBundleExtra("extra_bundle");
							if (extraBundle != null) {
								Parcelable notification = extraBundle.getParcelable("notification");
								if (notification instanceof Notification) {
									Notification notificationMsg = (Notification) notification;
									int notificationId = extraBundle.getInt("notification_id");
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
										startForeground(notificationId, notificationMsg,
												ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
									} else {
										startForeground(notificationId, notificationMsg);
									}
								}
							}
							break;
						default:
							Event.log(this.application, this.database, EventType.Info,
									"Unknown action " + action2);
							break;
						}
					}
				}
			}
		} catch (Exception e2) {
			// Any exception from dispatching is logged and the service still returns START_STICKY.
			Event.logException(this.application, this.database, e2);
		}
		return START_STICKY;
	}

	public MainApplication getMainApplication() {
		return application;
	}

	/**
	 * Counts one trail request without prompting the user for permission.
	 */
	public boolean startTrail() {
		return requestTrail(false, false);
	}

	/**
	 * Resumes a trail whose id was stored in preferences: it loads the trail and its points, marks
	 * it started and sends trail_start with restart set so TrailRunnable continues it. A stored id
	 * with no trail only clears trailStarted; an unavailable database also clears the stored id.
	 */
	public void restoreTrail(DatabaseWrapper database) {
		int trailId = settings.getIntPref("TrailInProgress", 0);
		if (trailId > 0) {
			try {
				trail = Trail.findById(database, trailId);
				if (trail != null) {
					trail.getPoints(database);
					trailStarted = true;
					Intent intent = new Intent(getApplicationContext(), MainService.class);
					intent.putExtra("action", "trail_start");
					intent.putExtra("restart", true);
					startService(intent);
					return;
				}
				trailStarted = false;
			} catch (DatabaseUnavailableException e) {
				this.settings.setIntPref("TrailInProgress", 0);
				this.trailStarted = false;
			}
		} else {
			this.trail = null;
			this.trailStarted = false;
		}
	}

	public void startGnss() {
		requestGnss(false);
	}

	/**
	 * Registers the GNSS callback once; force, used by resumeRequests, re-registers without
	 * counting a new caller.
	 */
	private void requestGnss(boolean force) {
		if (gnssCallback == null) {
			if (!checkLocationAvailable()) {
				return;
			}
			gnssCallback = new GnssCallback(this);
			locationManager.registerGnssStatusCallback(gnssCallback, null);
		}
		if (!force) {
			gnssRequests++;
		}
	}

	/**
	 * The trail is saved once to get its id and again with a default name built from that id, then
	 * trail_start starts the recording loop.
	 */
	public void startTrailRecording(DatabaseWrapper database) throws DatabaseUnavailableException {
		trail = new Trail();
		trail.reset();
		trail.save(database);
		trail.setName(getString(R.string.label_track_defaultname, String.valueOf(trail.getId())));
		trail.save(database);
		trailStarted = true;
		Intent serviceIntent = new Intent(getApplicationContext(), MainService.class);
		serviceIntent.putExtra("action", "trail_start");
		startService(serviceIntent);
	}

	/**
	 * Trails with two points or fewer are deleted instead of kept; clearing trailStarted ends the
	 * recording loop after its current sleep.
	 */
	public void releaseTrailRecording(DatabaseWrapper database) {
		if (trail.getPoints(database).size() <= 2) {
			trail.delete3(database);
		}
		trailStarted = false;
		trail = null;
	}

	public Trail getTrail() {
		return this.trail;
	}

	public int getLastAccuracy() {
		return this.lastAccuracy;
	}

	public int getLastAltitude() {
		return this.lastAltitude;
	}

	/**
	 * Before any position has arrived, the last map coordinate from settings is used and stored,
	 * so later calls return it too.
	 */
	public long getLastLocationCode() {
		if (this.lastLocationCode == 0) {
			this.lastLocationCode = this.settings.getMapLastCoord();
		}
		return getLastLocation();
	}

	public boolean startLocation() {
		return startLocationRequest(false);
	}

	public void releaseTrail() {
		releaseTrailRequest(false);
	}

	public void releaseGnss() {
		releaseGnssRequest(false);
	}

	/**
	 * complete ignores the count and unregisters at once; the shared wake lock is released only
	 * when no trail or location listener remains either.
	 */
	private void releaseGnssRequest(boolean complete) {
		if (!complete) {
			if (gnssRequests > 0) {
				gnssRequests--;
			}
		}
		if (complete || gnssRequests == 0) {
			if (gnssCallback != null) {
				locationManager.unregisterGnssStatusCallback(gnssCallback);
				gnssCallback = null;
				gnssStatus = null;
			}
			if (trailListener == null && locationListener == null) {
				releaseGeoWakeLock();
			}
		}
	}

	public void releaseLocation() {
		releaseLocationRequest(false);
	}

	/**
	 * Unregisters every listener but leaves the counts as they are, so resumeRequests can register
	 * the same listeners again.
	 */
	public void releaseAllRequests() {
		stateLock.lock();
		try {
			releaseTrailRequest(true);
			releaseLocationRequest(true);
			releaseGnssRequest(true);
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * force re-registers the listeners that still have callers without raising their counts.
	 */
	public void resumeRequests() {
		stateLock.lock();
		try {
			if (trailRequests > 0) {
				requestTrail(true, false);
			}
			if (locationRequests > 0) {
				startLocationRequest(true);
			}
			if (gnssRequests > 0) {
				requestGnss(true);
			}
		} finally {
			stateLock.unlock();
		}
	}

	public boolean isNetworkAvailable(boolean ignoreMobile) {
		return this.connectivity.waitForNetwork(ignoreMobile);
	}

	private void startDiscard() {
		new Thread(new DiscardRunnable()).start();
	}

	/**
	 * Runs from the daily watchdog alarm. At most once per twelve hours, tracked in the
	 * "lasteventwatch" preference, it finds events the user will attend within three days and
	 * opens them with a notification; on every call it then queues an API limits query when a
	 * session is valid.
	 */
	private void checkCurrentEvents() {
		if (this.watchdogWakeLock != null)
			this.watchdogWakeLock.acquire(TimeUnit.MINUTES.toMillis(10));
		try {
			User user = User.getUserByGsId(this.database, this.settings.getUserReferenceCode());
			if (user != null && this.settings.isPollNotifyTimeForEvent()) {
				Calendar now = Calendar.getInstance();
				now.setTimeInMillis(System.currentTimeMillis());
				int currentYear = now.get(Calendar.YEAR);
				int currentDay = now.get(Calendar.DAY_OF_YEAR);
				long lastCheck = this.settings.getLongPref("lasteventwatch", 0L);
				// The time of this check is stored before the scan, so a failing scan still waits
				// twelve hours before the next one.
				if (lastCheck < now.getTimeInMillis() - TimeUnit.HOURS.toMillis(12)) {
					Calendar eventDate = Calendar.getInstance();
					this.settings.setLongPref("lasteventwatch", now.getTimeInMillis());
					ArrayList<Integer> cacheIds = new ArrayList<>();
					for (Geocache g : Geocache.findAttendedPending(this.database, user.getId(), Integer.MAX_VALUE)) {
						eventDate.setTimeInMillis(g.getCreatedDate());
						int eventYear = eventDate.get(Calendar.YEAR);
						int eventDay = eventDate.get(Calendar.DAY_OF_YEAR);
						// Only events the user will attend, from today up to three days ahead are collected. When
						// the event falls in a later year, days to the year end are added. For
						// example, today day 364 and an event on day 2 of next year gives (2 -
						// 364) + 365 = 3, so it is included.
						int daysLeft = -1;
						if (currentYear == eventYear && currentDay <= eventDay) {
							daysLeft = eventDay - currentDay;
						} else if (currentYear < eventYear) {
							daysLeft = (eventDay - currentDay) + 365;
						}
						if (daysLeft >= 0 && daysLeft <= 3) {
							cacheIds.add(g.getCacheId());
						}
					}
					// One matching event opens its cache screen; several open a cache list
					// filtered to current events.
					if (cacheIds.size() > 0) {
						Intent intent = new Intent(this.application.getApplicationContext(), MainActivity.class);
						if (cacheIds.size() == 1) {
							intent.setAction("show_cache");
							intent.putExtra("cache_id", cacheIds.get(0));
						} else {
							intent.setAction("show_cache_list");
							intent.putExtra("search", "currentevents");
						}
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						showNotification(NOTE_WILLATTEND, R.drawable.notify_willattend,
								getString(R.string.note_willattend_title),
								getString(R.string.note_willattend_text), intent);
					}
				}
			}
			// startQuery returns false without a network or while a query runs, and the limits
			// query is then skipped until the next watchdog run.
			if (application.getDownloadManager().checkSession()) {
				startQuery(new Query(QueryType.getYourApiLimits));
			}
		} catch (Exception e) {
			// Exceptions are only logged, and the wake lock is released on every path.
			DebugLog.logException(this, e);
		} finally {
			if (this.watchdogWakeLock != null)
				this.watchdogWakeLock.release();
		}
	}

	/**
	 * Runs DatabaseCleaner once under the discard notification and its own wake lock; a second
	 * start while one runs is ignored.
	 */
	private class DiscardRunnable implements Runnable {
		@Override
		public void run() {
			if (!discardRunning) {
				if (Runtime.getRuntime().availableProcessors() == 1) {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				}
				discardRunning = true;
				if (discardWakeLock != null)
					discardWakeLock.acquire(TimeUnit.MINUTES.toMillis(10));
				try {
					setDiscardNotification(true);
					new DatabaseCleaner().execute(MainService.this, MainService.this.database);
				} catch (Throwable t) {
					reportError(t);
				} finally {
					setDiscardNotification(false);
					discardRunning = false;
					if (discardWakeLock != null)
						discardWakeLock.release();
				}
			}
		}
	}

	/**
	 * The second argument is passed to hasLocationPermission as askUser. The provider is chosen on
	 * first use, the listener registered once, and force re-registers without counting a caller.
	 */
	private boolean requestTrail(boolean force, boolean checkConnection) {
		if (!hasLocationPermission(checkConnection)) {
			return false;
		}
		if (locationManager != null || initLocationManager()) {
			if (trailProvider == null) {
				chooseTrailProvider();
			}
			if (trailProvider != null) {
				if (trailListener == null) {
					acquireGeoWakeLock();
					trailListener = new PositionListener(this, true);
					// The trail listener asks for every update (0 ms, 0 m); the general location
					// listener below asks at most every 500 ms.
					locationManager.requestLocationUpdates(trailProvider, 0, 0.0f, trailListener);
				}
				if (force) {
					return true;
				}
				trailRequests++;
				return true;
			}
		}
		return false;
	}

	private boolean startLocationRequest(boolean force) {
		if (!checkLocationAvailable()) {
			return false;
		}
		if (locationManager != null || initLocationManager()) {
			if (locationProvider == null) {
				chooseLocationProvider();
			}
			if (locationProvider != null) {
				if (locationListener == null) {
					acquireGeoWakeLock();
					locationListener = new PositionListener(this, false);
					locationManager.requestLocationUpdates(locationProvider, 500, 0.0f, locationListener);
				}
				if (force) {
					return true;
				}
				locationRequests++;
				return true;
			}
		}
		return false;
	}

	/**
	 * complete ignores the count; the listener is removed only while location permission is held,
	 * and the shared wake lock is released once no location listener or GNSS callback is left.
	 */
	private void releaseTrailRequest(boolean complete) {
		if (!complete) {
			if (trailRequests > 0) {
				trailRequests--;
			}
		}
		if (complete || trailRequests == 0) {
			if (trailListener != null) {
				if (!checkLocationAvailable()) {
					return;
				}
				locationManager.removeUpdates(trailListener);
				trailListener = null;
			}
			if (locationListener == null && gnssCallback == null) {
				releaseGeoWakeLock();
			}
		}
	}

	private void releaseLocationRequest(boolean complete) {
		if (!complete) {
			if (locationRequests > 0) {
				locationRequests--;
			}
		}
		if (complete || locationRequests == 0) {
			if (locationListener != null) {
				if (!checkLocationAvailable()) {
					return;
				}
				locationManager.removeUpdates(locationListener);
				locationListener = null;
			}
			if (trailListener == null && gnssCallback == null) {
				releaseGeoWakeLock();
			}
		}
	}

	private boolean checkLocationAvailable() {
		return hasLocationPermission(false);
	}

	/**
	 * Permission is checked through MainActivity; without an activity an error is logged and every
	 * location request fails, including a trail resumed after a restart.
	 */
	private boolean hasLocationPermission(boolean askUser) {
		Context context = getApplicationContext();
		if (context instanceof MainApplication) {
			MainActivity activity = ((MainApplication) context).getMainActivity();
			if (activity != null) {
				return activity.requestLocationPermission(askUser);
			}
		}
		showMainError(this, "Unable to get MainActivity");
		return false;
	}

	/**
	 * The isHeld checks pair one acquire with one release even though three listeners share this
	 * lock.
	 */
	private void releaseGeoWakeLock() {
		if (geoWakeLock != null && geoWakeLock.isHeld()) {
			geoWakeLock.release();
		}
	}

	private void acquireGeoWakeLock() {
		if (geoWakeLock != null && !geoWakeLock.isHeld()) {
			geoWakeLock.acquire(TimeUnit.MINUTES.toMillis(10));
		}
	}

	public long getLastLocation() {
		return this.lastLocationCode;
	}

	/**
	 * Clears the current destination but keeps the previous one.
	 */
	public void clearQuery() {
		this.queryText = "";
		this.queryValue = 0;
	}

	/**
	 * Messages show on the main screen. Without one (an import from a link, a restored trail) they
	 * are only logged.
	 */
	private void showMainError(Context context, String message) {
		MainActivity mainActivity = application.getMainActivity();
		if (mainActivity != null) {
			ErrorReporter.showErrorString(context, mainActivity.getDecorView2(), message);
		} else {
			DebugLog.log(this, message);
		}
	}

	private void startImport(String filename, boolean deleteAfter) {
		new ImportThread(filename, deleteAfter).start();
	}

	/**
	 * Looks up wake locks, settings, database and listeners, schedules the poll alarm when the
	 * database is ready (ensureDatabase does it later otherwise) and the watchdog, then creates
	 * notification channels and asks for the last known position.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		@SuppressLint("WrongConstant") PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (powerManager != null) {
			queryWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "velnefen:query");
			importUrlWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"velnefen:import_url");
			discardWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"velnefen:discard");
			trailStartWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"velnefen:trail_start");
			watchdogWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"velnefen:watchdog");
			geoWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "velnefen:geo");
		}
		this.application = (MainApplication) getApplication();
		this.settings = this.application.getSettings();
		this.database = application.getDatabase();
		this.trackListener = new TrackListener(this);
		this.connectivity = new NetworkChecker(this);
		this.trackWriter = new SpeedEstimator();
		if (this.database != null) {
			new Thread(MainService.this::setupPoll).start();
		}
		scheduleWatchdog();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		initLocationManager();
		this.observable.getIdle().addObserver(this);
		createNotificationChannels();
		requestLastLocation();
	}

	@Override
	public void onDestroy() {
		// A trail still marked in progress ends with a TrailStop event, but its stored id is kept
		// so restoreTrail resumes it when the system restarts the service.
		if (settings.getIntPref("TrailInProgress", 0) > 0) {
			stopTrailNotification();
			Event.logWithNumber(this.application, this.database, EventType.TrailStop,
					"Service is stopped by Android", 0);
		}
		this.observable.getIdle().deleteObserver(this);
		if (locationManager != null) {
			if (trailListener != null)
				locationManager.removeUpdates(trailListener);
			if (locationListener != null)
				locationManager.removeUpdates(locationListener);
			if (gnssCallback != null)
				locationManager.unregisterGnssStatusCallback(gnssCallback);
			locationManager.removeUpdates(trackListener);
		}
		trailListener = null;
		locationListener = null;
		gnssCallback = null;
		releaseGeoWakeLock();
		trackListener = null;
		trackWriter = null;
		queryWakeLock = null;
		importUrlWakeLock = null;
		discardWakeLock = null;
		trailStartWakeLock = null;
		watchdogWakeLock = null;
		geoWakeLock = null;
		super.onDestroy();
	}

	/**
	 * Seeds lastLocationCode from the fused provider's cached position; the listener is bound to
	 * the activity, so it is dropped when the activity stops.
	 */
	private void requestLastLocation() {
		MainActivity mainActivity = application.getMainActivity();
		if (mainActivity != null && application.getMainActivity().requestLocationPermission(false)) {
			FusedLocationProviderClient fusedLocation = new FusedLocationProviderClient(mainActivity);
			fusedLocation.getLastLocation().addOnSuccessListener(mainActivity, this::setLastLocation);
		}
	}

	private void setLastLocation(Location location) {
		if (location != null) {
			lastLocationCode = GeoUtils.encodeLocation(location);
		}
	}

	/**
	 * Creates the four channels that createNotification chooses from, ordered from minimum to high
	 * importance. Android keeps an existing channel's sound and vibration when the same id is
	 * created again, so the poll ringtone and vibration settings take effect only when the Actions
	 * channel is first created.
	 */
	private void createNotificationChannels() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			NotificationChannel WaitsChannel = new NotificationChannel("Waits", "Waits",
					NotificationManager.IMPORTANCE_MIN);
			WaitsChannel.enableLights(false);
			WaitsChannel.setDescription("Used to show low priority things");
			NotificationChannel ActionsChannel = new NotificationChannel("Actions", "Actions",
					NotificationManager.IMPORTANCE_LOW);
			ActionsChannel.enableLights(false);
			ActionsChannel.setDescription("Used to show ongoing actions");
			NotificationChannel ResultsChannel = new NotificationChannel("Results", "Results",
					NotificationManager.IMPORTANCE_DEFAULT);
			ResultsChannel.enableLights(true);
			ResultsChannel.setDescription("Used to show result of an action");
			NotificationChannel ErrorsChannel = new NotificationChannel("Errors", "Errors",
					NotificationManager.IMPORTANCE_HIGH);
			ErrorsChannel.enableLights(true);
			ErrorsChannel.setDescription("Used when errors occurs");
			if (settings.getPollRingtone().length() > 0) {
				ActionsChannel.setSound(Uri.parse(settings.getPollRingtone()),
						audioAttributes);
			} else {
				ActionsChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
						audioAttributes);
			}
			if (settings.isPollVibrate()) {
				ActionsChannel.enableVibration(true);
			}
			@SuppressLint("WrongConstant") NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(WaitsChannel);
				notificationManager.createNotificationChannel(ActionsChannel);
				notificationManager.createNotificationChannel(ResultsChannel);
				notificationManager.createNotificationChannel(ErrorsChannel);
			}
		}
	}

	public long getPreviousQueryValue() {
		return this.previousQueryValue;
	}

	/**
	 * Re-posts the builder under the same id with new content text; with a null builder, meaning
	 * no such notification exists, nothing happens.
	 */
	public void updateNotificationText(int id, NotificationCompat.Builder builder, String msg) {
		if (builder != null) {
			builder
					.setContentText(msg);
			NotificationManagerCompat.from(this).notify(id, builder.build());
		}
	}

	/**
	 * The optional text is HTML and becomes the expanded big-text style.
	 */
	public void updateProgressNotification(int id, NotificationCompat.Builder builder, String title,
			String notificationMsg, String text, int currentProgress, int max) {
		if (builder != null) {
			builder
					.setContentTitle(title)
					.setContentText(notificationMsg)
					.setProgress(max, currentProgress, false);
			if (text != null) {
				Spanned str = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
				builder.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(str));
			}
			NotificationManagerCompat.from(this).notify(id, builder.build());
		}
	}

	public void updatePollNotification(int id, NotificationCompat.Builder builder, int icon, String msg) {
		if (builder != null) {
			builder
					.setSmallIcon(icon)
					.setContentTitle(msg);
			NotificationManagerCompat.from(this).notify(id, builder.build());
		}
	}

	public void addNotificationAction(int id, NotificationCompat.Builder builder, PendingIntent pi, int resID) {
		if (builder != null) {
			builder
					.addAction(new NotificationCompat.Action.Builder(R.drawable.icon_cancel, getString(resID),
							pi).build());
			NotificationManagerCompat.from(this).notify(id, builder.build());
		}
	}

	public GnssStatus getGnssStatus() {
		return this.gnssStatus;
	}

	public int getTimeToFirstFix() {
		return this.timeToFirstFix;
	}

	public SpeedEstimator getTrackWriter() {
		return this.trackWriter;
	}

	/**
	 * Shows one of three states: polling (download icon), waiting with a network (wait icon and
	 * next poll time) or waiting offline (disabled icon). With no poll running and no alarm armed
	 * the notification is removed. The first call builds it, later calls only change icon and
	 * title.
	 */
	private void showPollNotification(boolean doingPoll) {
		if (doingPoll || this.pollAlarmIntent != null) {
			int icon;
			String notificationText;
			if (doingPoll) {
				icon = R.drawable.notify_download;
				notificationText = getString(R.string.note_polling_text2);
			} else if (this.connectivity.waitForNetwork(false)) {
				icon = R.drawable.notify_wait;
				notificationText = String.format(getString(R.string.note_polling_text1),
						DateUtils.formatTime(this.nextPollTime));
			} else {
				icon = R.drawable.notify_download_disabled;
				notificationText = String.format(getString(R.string.note_polling_text1),
						DateUtils.formatTime(this.nextPollTime));
			}
			if (this.pollNotification == null) {
				String notificationMsg = getString(R.string.note_polling_title);
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setAction("show_query_list");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Pair<NotificationCompat.Builder, Notification> result = showNotification(NOTE_POLL, icon,
						notificationText, notificationMsg, intent);
				this.pollNotification = result.first;
			} else {
				updatePollNotification(NOTE_POLL, this.pollNotification, icon, notificationText);
			}
		} else {
			cancelNotification(NOTE_POLL);
			this.pollNotification = null;
		}
	}

	/**
	 * On Android O and later the notification is built without posting and sent back through a
	 * foreground_service intent, so onStartCommand makes it the foreground notification; earlier
	 * versions post it directly. Without a trail the notification is stopped instead.
	 */
	private void showTrailNotification() {
		Trail trail = getTrail();
		if (trail != null) {
			String notificationMsg = getString(R.string.note_trailing_title);
			String notificationText = trail.hasDistance() ? trail.formatDistance(settings.getDistanceUnit())
					+ " " + trail.getDurationText()
					: getString(R.string.note_trailing_text);
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			i.setAction("show_trail");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("trail_id", trail.getId());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Pair<NotificationCompat.Builder, Notification> result = buildNotification(NOTE_TRAILTRACK,
						R.drawable.notify_trail_stop, notificationMsg, notificationText, i, false);
				trailNotification = result.first;
				Bundle extraBundle = new Bundle();
				extraBundle.putParcelable("notification", result.second);
				extraBundle.putInt("notification_id", NOTE_TRAILTRACK);
				Intent serviceIntent = new Intent(getApplicationContext(), MainService.class);
				serviceIntent.putExtra("action", "foreground_service");
				serviceIntent.putExtra("extra_bundle", extraBundle);
				startForegroundService(serviceIntent);
				return;
			} else {
				Pair<NotificationCompat.Builder, Notification> result = showNotification(NOTE_TRAILTRACK,
						R.drawable.notify_trail_stop, notificationMsg, notificationText, i);
				trailNotification = result.first;
				return;
			}
		}
		stopTrailNotification();
	}

	private void stopTrailNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(1);
		} else {
			cancelNotification(NOTE_TRAILTRACK);
		}
		this.trailNotification = null;
	}

	public boolean isTrailStarted() {
		return this.trailStarted;
	}

	public void setTrailPaused(boolean trailPaused) {
		this.trailPaused = trailPaused;
	}

	public void setTrailRestarting(boolean trailRestarting) {
		this.trailRestarting = trailRestarting;
	}

	public boolean isTrailRestarting() {
		return this.trailRestarting;
	}

	public boolean isTrailPaused() {
		return this.trailPaused;
	}

	/**
	 * Checks busy query, running poll and network in that order and shows the first reason found;
	 * true means a new query must not start.
	 */
	public boolean checkQueryBlocked(Context context) {
		if (this.queryBusy) {
			showMainError(context, getString(R.string.label_query_busy));
			return true;
		} else if (this.pollRunning) {
			showMainError(context, getString(R.string.label_query_polling));
			return true;
		} else if (this.connectivity.waitForNetwork(false)) {
			return false;
		} else {
			showMainError(context, getString(R.string.error_offline));
			return true;
		}
	}

	/**
	 * Same as checkQueryBlocked without the network check.
	 */
	public boolean checkBusy(Context context) {
		if (this.queryBusy) {
			showMainError(context, getString(R.string.label_query_busy));
			return true;
		} else if (!this.pollRunning) {
			return false;
		} else {
			showMainError(context, getString(R.string.label_query_polling));
			return true;
		}
	}

	/**
	 * The previous destination is kept only when a current one exists; setting a first destination
	 * resets the speed estimator. Both name and coordinate are stored in settings too.
	 */
	public void setQuery(String pointName, long pointCoord) {
		if (this.queryText.length() > 0) {
			this.previousQuery = this.queryText;
			this.previousQueryValue = this.queryValue;
		} else {
			this.trackWriter.reset();
		}
		this.queryText = pointName;
		this.queryValue = pointCoord;
		this.settings.setDestinationId(pointName);
		this.settings.setDestinationCoord(pointCoord);
	}

	public String getPreviousQuery() {
		return this.previousQuery;
	}

	public boolean hasQueryText() {
		return this.queryText.length() > 0;
	}

	public String getQueryText() {
		return this.queryText;
	}

	/**
	 * Clears the query notification and its text parts; stored queries are also published to the
	 * friend store so its observers refresh.
	 */
	private void finishQuery(Query query) {
		currentQuery = null;
		queryTitle = null;
		queryDetail = null;
		queryFooter = null;
		cancelNotification(NOTE_QUERY);
		if (query.getQueryId() != 0) {
			ValueState friendStore = this.application.getFriendStore();
			friendStore.beginChange();
			friendStore.setValue(query);
			friendStore.notifyChanged();
		}
	}

	/**
	 * Returns false offline or while a query runs; otherwise it hands the query over through
	 * pendingQuery and sends a query intent with id 0, returning true when the service was
	 * reached.
	 */
	public boolean startQuery(Query query) {
		if (!this.connectivity.waitForNetwork(false)) {
			return false;
		}
		if (this.queryBusy) {
			return false;
		}
		this.pendingQuery = query;
		Intent serviceIntent = new Intent(getApplicationContext(), MainService.class);
		serviceIntent.putExtra("action", "query");
		serviceIntent.putExtra("query_id", 0);
		return startService(serviceIntent) != null;
	}

	/**
	 * Returns null unless the query has the current query's id, else its text line or "" when
	 * none; two unsaved queries both have id 0 and so match each other.
	 */
	public String getResultText(Query query) {
		if (currentQuery == null || query.getQueryId() != currentQuery.getQueryId()) {
			return null;
		}
		return this.queryFooter == null ? "" : this.queryFooter;
	}

	public long getQueryValue() {
		return this.queryValue;
	}

	/**
	 * Gets the location manager and picks both providers; it always returns true.
	 */
	@SuppressLint("NewApi")
	public boolean initLocationManager() {
		this.locationManager = (LocationManager) getSystemService("location");
		chooseTrailProvider();
		chooseLocationProvider();
		return true;
	}

	/**
	 * getBestProvider is called with enabledOnly false, so a provider that is switched off can
	 * still be chosen.
	 */
	private void chooseTrailProvider() {
		if (this.locationManager != null || initLocationManager()) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			this.trailProvider = this.locationManager.getBestProvider(criteria, false);
		}
	}

	private void chooseLocationProvider() {
		if (this.locationManager != null || initLocationManager()) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
			this.locationProvider = this.locationManager.getBestProvider(criteria, false);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Cancels any armed poll alarm, reloads application references when absent, computes the next
	 * poll time and either arms an alarm and shows the waiting notification or, with no poll due,
	 * removes the notification.
	 */
	private void setupPoll() {
		DebugLog.log(this, "setupPoll");
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			if (this.pollAlarmIntent != null) {
				alarmManager.cancel(pollAlarmIntent);
				this.pollAlarmIntent = null;
			}
		}
		if (this.application == null || this.database == null || this.settings == null) {
			this.application = (MainApplication) getApplication();
			this.settings = this.application.getSettings();
			this.database = application.getDatabase();
		}
		if (this.database != null) {
			computeNextPoll();
		} else {
			this.nextPollTime = 0;
		}
		if (this.nextPollTime > 0) {
			if (alarmManager != null) {
				Intent mainIntent = new Intent(getApplicationContext(), MainService.class);
				mainIntent.putExtra("action", "pollalarm");
				// Request code 0 keeps this PendingIntent apart from the watchdog's code 1.
				// FLAG_CANCEL_CURRENT replaces any earlier poll intent. From Android O an alarm
				// cannot start a background service, only a foreground one.
				this.pollAlarmIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? PendingIntent.getForegroundService(this, 0, mainIntent,
								PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)
						: PendingIntent.getService(this, 0, mainIntent,
								PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// setAndAllowWhileIdle lets the alarm fire even while the device dozes.
				AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP,
						this.nextPollTime, this.pollAlarmIntent);
				showPollNotification(false);
				if (this.nextPollTime != this.lastScheduledPoll) {
					this.lastScheduledPoll = this.nextPollTime;
					Event.log(this.application, this.database, EventType.Info,
							"Next poll set to " + DateUtils.formatTime(this.nextPollTime));
				}
			}
		} else {
			cancelNotification(NOTE_POLL);
			this.pollNotification = null;
		}
	}

	/**
	 * Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every onCreate, so
	 * the repeating alarm is replaced, not duplicated; it first fires ten seconds later and then
	 * about every 24 hours.
	 */
	private void scheduleWatchdog() {
		Intent intent;
		PendingIntent pendingIntent;
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			intent = new Intent(getApplicationContext(), MainService.class);
			intent.putExtra("action", "watchdog");
			pendingIntent = PendingIntent.getService(this, 1, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000,
					86400000, pendingIntent);
		}
	}

	/**
	 * Picks the earliest of the email poll time and every stored query's next run time, rounds it
	 * down to a multiple of min(60, shortest interval) minutes, and steps forward by that interval
	 * until it lies after now. With a 15-minute query due at 09:50 and now 10:07 UTC: rounded to
	 * 09:45, then 10:00, then 10:15, which is armed.
	 */
	private void computeNextPoll() {
		this.nextPollTime = 0;
		long utcNow = System.currentTimeMillis();
		int pollFrequency = 0;
		if (this.settings.isEmailPoll()) {
			pollFrequency = this.settings.getEmailFrequency();
			// With email polling, the email frequency is the starting interval and pollBoundary is
			// the email time rounded down the same way, so a 30-minute frequency from 10:07 UTC
			// gives 10:37 and a boundary of 10:30.
			this.nextPollTime = utcNow + (pollFrequency * 60 * 1000);
			this.pollBoundary = this.nextPollTime;
			long divisionAmount = Math.min(60, pollFrequency) * 60 * 1000;
			if (divisionAmount > 0) {
				this.pollBoundary /= divisionAmount;
				this.pollBoundary *= divisionAmount;
			}
		}
		if (this.settings.isQueryPoll()) {
			try {
				for (Query query : Query.loadAll(this.database)) {
					long nextRun = query.nextRunTime(utcNow);
					// A query's interval replaces the current one only when smaller, so the alarm
					// always follows the most frequent source.
					if (nextRun > 0) {
						if (this.nextPollTime == 0 || nextRun < this.nextPollTime) {
							this.nextPollTime = nextRun;
						}
						int runInterval = query.getRunInterval();
						if (pollFrequency == 0 || runInterval < pollFrequency) {
							pollFrequency = runInterval;
						}
					}
				}
			} catch (DatabaseUnavailableException e) {
				DebugLog.logException(this, e);
			}
		}
		// Intervals over an hour round to the whole hour; with no interval at all no rounding or
		// stepping happens, and a nextPollTime of 0 leaves polling off.
		long divisionAmount = Math.min(60, pollFrequency) * 60 * 1000;
		if (divisionAmount > 0) {
			this.nextPollTime /= divisionAmount;
			this.nextPollTime *= divisionAmount;
		}
		if (this.nextPollTime > 0) {
			while (true) {
				if (this.nextPollTime > utcNow) {
					break;
				}
				this.nextPollTime += (pollFrequency * 60L * 1000);
			}
		}
		// The friend store is marked dirty after every computation so its observers can show the
		// new schedule.
		ChangeTracker friendStore = this.application.getFriendStore();
		friendStore.beginChange();
		friendStore.markDirty();
		friendStore.notifyChanged();
	}

	public void reportError(Throwable throwable) {
		showError(ErrorReporter.describeThrowable(throwable));
	}

	public void handleQueryError(ResourceException e) {
		showError(e.messageFor(getApplicationContext()));
	}

	/**
	 * On the first call that finds the database, downloads are stopped and polling is scheduled;
	 * the result tells callers whether work can proceed.
	 */
	private boolean ensureDatabase() {
		if (this.database == null) {
			this.database = application.getDatabase();
			if (this.database != null) {
				this.application.stopDownloads();
				setupPoll();
			}
		}
		return this.database != null;
	}

	/**
	 * Posts immediately on the channel chosen from notifyID, without big text.
	 */
	public Pair<NotificationCompat.Builder, Notification> showNotification(int notifyID, int iconID,
			String msg,
			String details, Intent intent) {
		return createNotification(notifyID, iconID, msg, details, null, 0, 0, intent, true);
	}

	public void showNotificationWithText(int notifyID, int iconID, String msg, String details,
			String text, Intent intent) {
		buildNotificationFull(notifyID, iconID, msg, details, text, 0, 0, intent);
	}

	private void setDiscardNotification(boolean status) {
		if (status) {
			showNotification(NOTE_DISCARD, R.drawable.notify_trashcan,
					getString(R.string.note_discarding_title),
					getString(R.string.note_discarding_text),
					new Intent(getApplicationContext(), MainActivity.class));
			return;
		}
		cancelNotification(NOTE_DISCARD);
	}

	private void setImportNotification(boolean status) {
		if (status) {
			showNotification(NOTE_IMPORT, R.drawable.notify_download,
					getString(R.string.note_importing_title),
					getString(R.string.note_importing_text),
					new Intent(getApplicationContext(), MainActivity.class));
			return;
		}
		cancelNotification(NOTE_IMPORT);
	}

	/**
	 * Builds the result notification for a poll or import. Stats reporting isComplete() produce
	 * nothing. Otherwise counts for geotours, caches and logs become a one-line message and an
	 * HTML detail list, the details are written to the Event log as plain text, and when anything
	 * is new a notification opens the matching list; mail messages add a second notification.
	 */
	private void notifyImportResult(ImportStats result, long importId) {
		Intent intent = null;
		if (!result.isComplete()) {
			boolean newGeotours = result.getAttributes() > 0 || result.getTracks() > 0;
			boolean newCaches = result.getCaches() > 0 || result.getWaypoints() > 0;
			boolean newLogs = result.getFound() > 0 || result.getAttended() > 0;
			int iconID = R.drawable.notify_done;
			// Geotours take precedence; new caches are titled as caches only for stats marked with
			// markAborted, otherwise the logs title is used.
			String notificationTitle = newGeotours ? getString(R.string.note_result_title_geotours)
					: newCaches && result.isAborted()
							? getString(R.string.note_result_title_caches)
							: getString(R.string.note_result_title_logs);
			// Each applying count overwrites eventType, so the last one wins: 3 caches inserted
			// and 1 log updated log as Updated.
			EventType eventType = EventType.Logged;
			StringBuilder notificationMsgBuilder = new StringBuilder();
			StringBuilder notificationDetailsBuilder = new StringBuilder();
			if (newGeotours) {
				if (result.getAttributes() > 0) {
					eventType = EventType.Inserted;
					notificationMsgBuilder.append(result.getAttributes()).append(" ")
							.append(getString(R.string.note_result_text_geotours_inserted));
				}
				// When no geotours were inserted, the updated count is always shown, so the
				// message is never empty.
				if (result.getTracks() > 0 || result.getAttributes() == 0) {
					eventType = EventType.Updated;
					if (notificationMsgBuilder.length() > 0) {
						notificationMsgBuilder.append(", ");
					}
					notificationMsgBuilder.append(result.getTracks()).append(' ')
							.append(getString(R.string.note_result_text_geotours_updated));
				}
				notificationDetailsBuilder.append(notificationMsgBuilder);
			} else if (newCaches || newLogs) {
				StringBuilder cacheSummary = new StringBuilder();
				// Cache counts appear only when the matching notification settings allow them; log
				// counts always appear.
				if (settings.isPollNotifyCacheInserted() && result.getCaches() > 0) {
					eventType = EventType.Inserted;
					cacheSummary.append(result.getCaches()).append(" ")
							.append(getString(R.string.note_result_text_caches_inserted));
				}
				if (settings.isPollNotifyCacheUpdated() && result.getWaypoints() > 0) {
					eventType = EventType.Updated;
					if (cacheSummary.length() > 0) {
						cacheSummary.append(", ");
					}
					cacheSummary.append(result.getWaypoints()).append(' ')
							.append(getString(R.string.note_result_text_caches_updated));
				}
				StringBuilder logSummary = new StringBuilder();
				if (result.getFound() > 0) {
					eventType = EventType.Inserted;
					logSummary.append(result.getFound()).append(' ')
							.append(getString(R.string.note_result_text_inserted_logs));
				}
				if (result.getAttended() > 0) {
					eventType = EventType.Updated;
					if (logSummary.length() > 0) {
						logSummary.append(", ");
					}
					logSummary.append(result.getAttended()).append(' ')
							.append(getString(R.string.note_result_text_updated_logs));
				}
				notificationMsgBuilder.append(cacheSummary);
				if (logSummary.length() > 0) {
					if (notificationMsgBuilder.length() > 0) {
						notificationMsgBuilder.append(", ");
					}
					notificationMsgBuilder.append(logSummary);
				}
				notificationDetailsBuilder.append(cacheSummary);
				// The one-line message joins parts with commas, while the details put caches and
				// logs on separate lines.
				if (logSummary.length() > 0 && cacheSummary.length() > 0) {
					notificationDetailsBuilder.append("<br>");
				}
				notificationDetailsBuilder.append(logSummary);
			}
			// Per-log-type bullets follow, each gated by its own setting; the rarer types all
			// share the "other" setting.
			if (newLogs) {
				notificationDetailsBuilder.append("<em><ul>");
				appendLogCount(settings.isPollNotifyPublished(), result, LogType.Published,
						notificationDetailsBuilder);
				appendLogCount(settings.isPollNotifyDisabled(), result, LogType.Disabled,
						notificationDetailsBuilder);
				appendLogCount(settings.isPollNotifyArchived(), result, LogType.Archived,
						notificationDetailsBuilder);
				appendLogCount(settings.isPollNotifyCoords(), result, LogType.CoordsUpdated,
						notificationDetailsBuilder);
				appendLogCount(settings.isPollNotifyNeedsMaintenance(), result,
						LogType.NeedsMaintenance, notificationDetailsBuilder);
				appendLogCount(settings.isPollNotifyEnabled(), result, LogType.Enabled,
						notificationDetailsBuilder);
				appendLogCount(settings.isPollNotifyFound(), result, LogType.FoundIt,
						notificationDetailsBuilder);
				appendLogCount(settings.isPollNotifyNotFound(), result, LogType.DidntFindIt,
						notificationDetailsBuilder);
				appendLogCount(settings.isPollNotifyOwnerMaintenance(), result,
						LogType.OwnerMaintenance, notificationDetailsBuilder);
				appendLogCount(settings.isPollNotifyUnarchived(), result, LogType.UnArchived,
						notificationDetailsBuilder);
				appendLogCount(settings.isPollNotifyNote(), result, LogType.Note,
						notificationDetailsBuilder);
				boolean isPollNotifyOther = settings.isPollNotifyOther();
				appendLogCount(isPollNotifyOther, result, LogType.Announcement,
						notificationDetailsBuilder);
				appendLogCount(isPollNotifyOther, result, LogType.Attended,
						notificationDetailsBuilder);
				appendLogCount(isPollNotifyOther, result, LogType.ReviewerNote,
						notificationDetailsBuilder);
				appendLogCount(isPollNotifyOther, result, LogType.WebcamPhotoTaken,
						notificationDetailsBuilder);
				appendLogCount(isPollNotifyOther, result, LogType.WillAttend,
						notificationDetailsBuilder);
				appendLogCount(isPollNotifyOther, result, LogType.Unknown,
						notificationDetailsBuilder);
				notificationDetailsBuilder.append("</ul></em>");
			}
			String detailsBody = Html.fromHtml(notificationDetailsBuilder.toString(),
					Html.FROM_HTML_MODE_COMPACT).toString();
			Event.write(this.application, this.database, eventType, detailsBody, 0, importId);
			if (newGeotours || newCaches || newLogs) {
				intent = new Intent(getApplicationContext(), MainActivity.class);
				// Geotours open the latest geotour list, logs the imported log list, and caches
				// alone the imported cache list with the ids from getLogIds().
				if (newGeotours) {
					intent.setAction("show_geotour_list");
					intent.putExtra("search", "latest");
					intent.putExtra("import_id", importId);
				} else if (newLogs) {
					intent.setAction("show_log_list");
					intent.putExtra("search", "imported");
					intent.putExtra("import_id", importId);
				} else {
					ArrayList<Integer> arrayList = result.getLogIds();
					int[] logIds = new int[arrayList.size()];
					for (int i = 0; i < arrayList.size(); i++) {
						logIds[i] = arrayList.get(i);
					}
					intent.setAction("show_cache_list");
					intent.putExtra("search", "imported");
					intent.putExtra("cache_ids", logIds);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showNotificationWithText(NOTE_IMPORTRESULT, iconID, notificationTitle,
						notificationMsgBuilder.toString(), notificationDetailsBuilder.toString(),
						intent);
				// The mail notification reuses the same detail text.
				if (result.getMessages().size() > 0) {
					intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.setAction("show_mail_list");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showNotificationWithText(NOTE_MAIL, R.drawable.notify_mail,
							getString(R.string.note_newsletter_title),
							getString(R.string.note_newsletter_text),
							notificationDetailsBuilder.toString(), intent);
				}
			}
		}
	}

	/**
	 * Appends an HTML list item when enabled and the count is positive, with the type label
	 * lowercased in the default locale: 4 logs of a type labelled "Found it" give "<li>4 found
	 * it</li>".
	 */
	public void appendLogCount(boolean enabled, ImportStats importStats, LogType logType,
			StringBuilder message) {
		if (enabled) {
			int count = importStats.getLogCount(logType);
			if (count > 0) {
				message.append("<li>").append(count).append(" ").append(
						getString(logType.getLabelRes()).toLowerCase(Locale.getDefault())).append(
								"</li>");
			}
		}
	}

	/**
	 * Replaces the bracketed part after the query message, keeps the text line and drops the
	 * progress part.
	 */
	public void setQueryTitle(String empty_str) {
		if (this.currentQuery != null) {
			showQuery(this.currentQuery, empty_str, this.queryFooter, null);
		}
	}

	/**
	 * Keeps the message, bracketed part and text line, and shows the given text in the progress
	 * slot.
	 */
	public void setQueryFooter(String resultFooter) {
		if (this.currentQuery != null) {
			showQuery(this.currentQuery, this.queryDetail, this.queryFooter, resultFooter);
		}
	}

	/**
	 * With show false the notification is only built, for a caller that posts it through
	 * startForeground.
	 */
	public Pair<NotificationCompat.Builder, Notification> buildNotification(int notifyID, int iconID,
			String msg,
			String notificationText, Intent intent, boolean show) {
		return createNotification(notifyID, iconID, msg, notificationText, null, 0, 0, intent, show);
	}

	public Pair<NotificationCompat.Builder, Notification> buildNotificationWithText(int notifyID,
			int iconID,
			String msg, String title, String notificationText) {
		return buildNotificationFull(notifyID, iconID, msg, title, notificationText, 0, 0, null);
	}

	public Pair<NotificationCompat.Builder, Notification> buildNotificationFull(int notifyID,
			int iconID,
			String msg, String title, String bigtext, int progress, int max, Intent intent) {
		return createNotification(notifyID, iconID, msg, title, bigtext, progress, max, intent, true);
	}

	public void cancelNotification(int notifyID) {
		NotificationManagerCompat.from(this).cancel(notifyID);
	}

	public void setNotificationIcon(int noteId, NotificationCompat.Builder builder, int iconID) {
		if (builder != null) {
			builder
					.setSmallIcon(iconID);
			NotificationManagerCompat.from(this).notify(noteId, builder.build());
		}
	}

	public void showError(String msg) {
		showErrorNotification(null, msg);
	}

	/**
	 * Without a title the message is the notification text; with one, newlines become "<br>" for
	 * the big-text view. The Event log gets the message with doubled newlines collapsed, so
	 * "a\n\nb" is logged as "a\nb".
	 */
	public void showErrorNotification(String title, String msg) {
		String msg2 = getString(R.string.note_error_title);
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setAction("show_error");
		if (title != null) {
			intent.putExtra("errorhdr", title);
		}
		intent.putExtra("errortext", msg);
		intent.putExtra("errortime", System.currentTimeMillis());
		if (title == null) {
			showNotification(NOTE_ERROR, R.drawable.notify_error, msg2, msg, intent);
		} else {
			String errorText = msg.replace("\n", "<br>");
			showNotificationWithText(NOTE_ERROR, R.drawable.notify_error, msg2, title, errorText, intent);
			msg = title + "\n" + errorText;
		}
		Event.log(this.application, this.database, EventType.Error, msg.replace("\n\n", "\n"));
	}

	/**
	 * Posts a not-authenticated error notification whose tap opens the sign-in screen, and logs
	 * the error.
	 */
	public void showNotAuthenticated() {
		String msg = getString(R.string.error_not_authenticated);
		String notificationText = getString(R.string.label_userprofile_loggedoff);
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setAction("not_authenticated");
		showNotification(NOTE_ERROR, R.drawable.notify_error, msg, notificationText, intent);
		Event.log(this.application, this.database, EventType.Error, msg);
	}

	/**
	 * Without a download manager or a valid session the error is logged and the sign-in screen is
	 * launched; callers then skip their remote work.
	 */
	public boolean checkAuthenticated() {
		RemoteSync sync = application.getDownloadManager();
		if (sync != null && sync.checkSession()) {
			return true;
		}
		Event.log(application, database, EventType.Api,
				application.getString(R.string.error_not_authenticated));
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setAction("not_authenticated");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		return false;
	}

	/**
	 * Called when the download executor's idle notifier changes. Once it reports ready, the flag
	 * is cleared, the executor shut down and the owner's getGpxFiles() and getSkipped() counts
	 * logged as downloaded images and map tiles.
	 */
	@Override
	public void update(Observable o, Object object) {
		if (o != null && (o instanceof ReadyNotifier)) {
			ReadyNotifier versionNotifier = (ReadyNotifier) o;
			if (versionNotifier.isReady()) {
				versionNotifier.clearReady();
				observable.shutdown();
				ImportStats cacheStatistics = versionNotifier.getOwner();
				int iImages = cacheStatistics.getGpxFiles();
				int iMaptiles = cacheStatistics.getSkipped();
				StringBuilder textBuilder = new StringBuilder();
				textBuilder
						.append(String.format(getText(R.string.event_datadownloaded_images).toString(),
								iImages));
				textBuilder.append('\n');
				textBuilder.append(String.format(getText(R.string.event_datadownloaded_maptiles).toString(),
						iMaptiles));
				Event.logWithNumber(this.application, this.database, EventType.DataDownloaded,
						textBuilder.toString(), 0);
			}
		}
	}

	private void showQueryStart(Query query) {
		showQuery(query, null, null, null);
	}

	/**
	 * Builds the query message: an unnamed search shows the temporary-query text; other queries
	 * show their type's text, formatted with the search text for user logs, followed by the quoted
	 * search text for searches, the cache codes for a refresh or the user for a profile. Stored
	 * queries are also published to the friend store.
	 */
	private void showQuery(Query query, String detail, String resultFooter, String footer) {
		this.currentQuery = query;
		StringBuilder messageBuilder = new StringBuilder();
		if (query.getSearchText().length() > 0 || query.getType() != QueryType.Query) {
			String text = getString(query.getType().getNoteTextResId());
			if (query.getType() == QueryType.GetUsersGeocacheLogs) {
				text = String.format(text, query.getSearchText());
			}
			messageBuilder.append(text);
			if (query.getType() == QueryType.Query) {
				messageBuilder.append(" \"");
				messageBuilder.append(query.getSearchText());
				messageBuilder.append("\"");
			}
			switch (query.getType()) {
			case RefreshCache:
				messageBuilder.append(" ");
				messageBuilder.append(query.getCacheCodes());
				break;
			case GetAnotherUsersProfile:
				messageBuilder.append(" ");
				messageBuilder.append(query.getSearchText());
				break;
			default:
				break;
			}
		} else {
			messageBuilder.append(getString(R.string.note_query_text_temporary));
		}
		if (query.getQueryId() != 0) {
			ValueState friendStore = this.application.getFriendStore();
			friendStore.beginChange();
			friendStore.setValue(query);
			friendStore.notifyChanged();
		}
		showEventNotification(messageBuilder.toString(), detail, resultFooter, footer);
	}

	/**
	 * Parameters are, in order, the message, the part in brackets after it, the text line and a
	 * progress part; message "M" with "2/7" and text "T" with progress "3/10" gives title "M
	 * (2/7)" and text "T (3/10)". The first three are stored for later redraws.
	 */
	private void showEventNotification(String detail, String resultFooter, String footer, String title) {
		this.queryTitle = detail;
		this.queryDetail = resultFooter;
		this.queryFooter = footer;
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append(detail);
		if (resultFooter != null && resultFooter.length() > 0) {
			messageBuilder.append(" (");
			messageBuilder.append(resultFooter);
			messageBuilder.append(")");
		}
		StringBuilder detailBuilder = new StringBuilder();
		if (footer != null && footer.length() > 0) {
			detailBuilder.append(footer);
		}
		if (title != null) {
			detailBuilder.append(" (").append(title).append(")");
		}
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setAction("show_event_list");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		showNotification(NOTE_QUERY, R.drawable.notify_query, messageBuilder.toString(), detailBuilder.toString(),
				intent);
	}

	/**
	 * Shows "step/total" in brackets after the message and the step name as the text line, so step
	 * 2 of 7 reads "M (2/7)".
	 */
	private void setQueryStep(int step, int total, String title) {
		if (currentQuery != null) {
			String footer = String.valueOf(step) + "/" + String.valueOf(total);
			showQuery(currentQuery, footer, title, null);
		}
	}

	/**
	 * Keeps message and text line and appends "step/total" in brackets to the text line.
	 */
	public void setQueryProgress(int step, int total) {
		if (currentQuery != null) {
			String footer = String.valueOf(step) + "/" + String.valueOf(total);
			showQuery(currentQuery, queryDetail, queryFooter, footer);
		}
	}

	public void setQueryProgressText(int step, int total, String title) {
		if (currentQuery != null) {
			String footer = String.valueOf(step) + "/" + String.valueOf(total) + " " + title;
			showQuery(currentQuery, queryDetail, queryFooter, footer);
		}
	}

	/**
	 * Builds a notification on the channel chosen from notifyID and posts it when show is true; it
	 * returns null for an import result when result notifications are turned off. The second Pair
	 * element carries the extra flags, the first is the builder for later updates.
	 */
	public Pair<NotificationCompat.Builder, Notification> createNotification(int notifyID, int iconID,
			String msg, String msgTitle, String msgText, int progress, int max, Intent intent, boolean show) {
		NotificationCompat.Builder builder;
		if (notifyID != NOTE_IMPORTRESULT || this.settings.isPollNotifyResults()) {
			long when = System.currentTimeMillis();
			String channelId;
			int flags;
			// Ongoing work uses Actions, the poll state Waits, errors (and id 4) Errors, and
			// everything else Results; ongoing notifications cannot be swiped away, the others
			// disappear when tapped.
			switch (notifyID) {
			case NOTE_QUERY:
			case NOTE_DISCARD:
			case NOTE_IMPORT:
			case NOTE_TRAILTRACK:
			case NOTE_FOREGROUND:
			case NOTE_TRAILSTART:
				channelId = "Actions";
				flags = Notification.FLAG_ONGOING_EVENT;
				break;
			case NOTE_POLL:
				channelId = "Waits";
				flags = Notification.FLAG_ONGOING_EVENT;
				break;
			case NOTE_ERROR:
			case 4:
				channelId = "Errors";
				flags = Notification.FLAG_AUTO_CANCEL;
				break;
			default:
				channelId = "Results";
				flags = Notification.FLAG_AUTO_CANCEL;
				break;
			}
			builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
			builder
					.setWhen(when)
					.setSmallIcon(iconID)
					.setContentTitle(msg)
					.setContentText(msgTitle)
					.setProgress(max, progress, false);
			if (msgText != null && msgText.length() > 0) {
				Spanned str = Html.fromHtml(msgText, Html.FROM_HTML_MODE_COMPACT);
				builder.setStyle(new NotificationCompat.BigTextStyle()
						.setBigContentTitle(msg)
						.bigText(str));
			}
			if (intent != null) {
				// Every content intent uses request code 0 with FLAG_UPDATE_CURRENT, so intents
				// equal apart from their extras share one PendingIntent, which carries the extras
				// of the latest one.
				builder.setContentIntent(
						PendingIntent.getActivity(
								this,
								0,
								intent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
			Notification notification = builder.build();
			// The flags are set on the built Notification object, after the builder has produced
			// it.
			notification.flags |= flags;
			if (show) {
				NotificationManagerCompat.from(this).notify(notifyID, notification);
			}
			return new Pair<>(builder, notification);
		}
		return null;
	}

}
