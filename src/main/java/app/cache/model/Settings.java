/*
 * Wraps the app's default SharedPreferences in typed getters and setters, one pair of methods per
 * named setting. Each typed getter catches the ClassCastException thrown when a key holds a value
 * of another type, overwrites the key with the default and returns that default. Several numeric
 * settings are stored as strings and parsed on each read. Map coordinates are kept as two int keys
 * and combined through GeoUtils. Counters are read, incremented and written back.
 */
package app.cache.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.cache.util.GeoUtils;

import com.velnefen.velnefen.R;

public class Settings {
	/**
	 * Default preferences file for the context. Every getter and setter below reads or writes
	 * through it.
	 */
	private final SharedPreferences prefs;
	private final Context context;

	public Settings(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads log_signature, which is the empty string when absent, and writes it back. After
		// construction the key therefore always exists in the store.
		setLogSignature(getLogSignature());
	}

	/**
	 * apply() updates the in-memory preferences at once and persists them in the background, so a
	 * get right after the set already sees the new value.
	 */
	public void setIntPref(String name, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(name, value);
		editor.apply();
	}

	public int getIntPref(String name, int defaultValue) {
		try {
			return prefs.getInt(name, defaultValue);
		} catch (ClassCastException ex) {
			setIntPref(name, defaultValue);
			return defaultValue;
		}
	}

	public void setLongPref(String name, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(name, value);
		editor.apply();
	}

	public long getLongPref(String name, long defaultValue) {
		try {
			return prefs.getLong(name, defaultValue);
		} catch (ClassCastException ex) {
			setLongPref(name, defaultValue);
			return defaultValue;
		}
	}

	public void setStringPref(String name, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value);
		editor.apply();
	}

	/**
	 * A missing key yields the empty string, not null.
	 */
	public String getStringPref(String name) {
		return getStringPref(name, "");
	}

	public String getStringPref(String name, String defaultValue) {
		try {
			return prefs.getString(name, defaultValue);
		} catch (ClassCastException ex) {
			setStringPref(name, defaultValue);
			return defaultValue;
		}
	}

	public void setBooleanPref(String name, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name, value);
		editor.apply();
	}

	public boolean getBooleanPref(String name, boolean defaultValue) {
		try {
			return prefs.getBoolean(name, defaultValue);
		} catch (ClassCastException ex) {
			setBooleanPref(name, defaultValue);
			return defaultValue;
		}
	}

	public int getLastDetailsId() {
		// When nothing is stored yet, the id falls back to the cacheListFragment id from the
		// generated R class. The same default is used by getLastListId.
		return getIntPref("lastdetailsid", R.id.cacheListFragment);
	}

	public void setLastDetailsId(int value) {
		setIntPref("lastdetailsid", value);
	}

	public int getLastListId() {
		return getIntPref("lastlistid", R.id.cacheListFragment);
	}

	public void setLastListId(int value) {
		setIntPref("lastlistid", value);
	}

	public String getNightMode() {
		return getStringPref("nightmode", "default");
	}

	public String getLanguage() {
		return getStringPref("language");
	}

	public int getSearchMax() {
		// Upper bound for search results. formatCount compares counts against this value.
		return getIntPref("searchmax", 500);
	}

	// Prefixes "..." when the count reached the search limit
	public String formatCount(int count) {
		// With the default limit of 500, a count of 500 gives "...500" and 499 gives "499". Only
		// exact equality adds the prefix.
		return (count == getSearchMax() ? "..." : "") + count;
	}

	public String getTheme() {
		return getStringPref("theme", "Theme_VelneFen_Light");
	}

	public boolean isQueryPoll() {
		return getBooleanPref("querypoll", true);
	}

	public int getGeoTourDetailsLastId() {
		return getIntPref("geotourdetailslastid", 0);
	}

	public void setGeoTourDetailsLastId(int value) {
		setIntPref("geotourdetailslastid", value);
	}

	public int getCacheDetailsLastId() {
		return getIntPref("cachedetailslastid", 0);
	}

	public void setCacheDetailsLastId(int value) {
		setIntPref("cachedetailslastid", value);
	}

	public int getCacheDetailsZoom() {
		// Stored as a string and parsed on every read. Text that does not parse gives 0, not the
		// default 2.
		String v = getStringPref("cachedetailszoom", "2");
		try {
			return Integer.parseInt(v);
		} catch (Exception ex) {
			return 0;
		}
	}

	public int getCacheDetailsAttrLayout() {
		return getIntPref("cachedetailsattrlayout", 0);
	}

	public void setCacheDetailsAttrLayout(int value) {
		setIntPref("cachedetailsattrlayout", value);
	}

	public boolean isCacheDetailsShrinkImg() {
		return getBooleanPref("cachedetailsshrinkimg", true);
	}

	public boolean isCacheDetailsHint() {
		return getBooleanPref("cachedetailshint", false);
	}

	public int getCacheDetailsLog() {
		// Same string-backed pattern: the default "3" applies only when the key is absent, and
		// unparsable text returns 0.
		String v = getStringPref("cachedetailslog", "3");
		try {
			return Integer.parseInt(v);
		} catch (Exception ex) {
			return 0;
		}
	}

	public boolean isWifiRequired() {
		// The key is read exactly as spelled here. Changing it would stop existing stored values
		// from being found.
		return getBooleanPref("wifirequiered", false);
	}

	public String getEmailUser() {
		return getStringPref("emailuser");
	}

	public String getEmailPassword() {
		return getStringPref("emailpswd");
	}

	public String getLastTab() {
		return getStringPref("lasttab", "map");
	}

	public void setLastTab(String value) {
		setStringPref("lasttab", value);
	}

	public int getWptDetailsLastId() {
		return getIntPref("wptdetailslastid", 0);
	}

	public void setWptDetailsLastId(int value) {
		setIntPref("wptdetailslastid", value);
	}

	public int getUserDetailsLastId() {
		return getIntPref("userdetailslastid", 0);
	}

	public void setUserDetailsLastId(int value) {
		setIntPref("userdetailslastid", value);
	}

	public String getLogSignature() {
		return getStringPref("log_signature");
	}

	public void setLogSignature(String value) {
		setStringPref("log_signature", value);
	}

	public int getVersion() {
		return getIntPref("version", 0);
	}

	public void setVersion(int value) {
		setIntPref("version", value);
	}

	public String getUserReferenceCode() {
		return getStringPref("UserReferenceCode");
	}

	public void setUserReferenceCode(String value) {
		setStringPref("UserReferenceCode", value);
	}

	public boolean isKeepScreen() {
		return getBooleanPref("keepscreen", true);
	}

	public boolean isSatelliteCoords() {
		return getBooleanPref("satellitecoords", true);
	}

	public boolean isFullScreen() {
		return getBooleanPref("fullscreen", false);
	}

	public int getSpeedUnit() {
		// String-backed unit choice: absent gives 1, unparsable gives 0.
		String v = getStringPref("speedunit", "1");
		try {
			return Integer.parseInt(v);
		} catch (Exception ex) {
			return 0;
		}
	}

	public int getDistanceUnit() {
		// String-backed. Both an absent key and unparsable text give 0.
		String v = getStringPref("distanceunit", "0");
		try {
			return Integer.parseInt(v);
		} catch (Exception ex) {
			return 0;
		}
	}

	public int getDateUnit() {
		// String-backed in the same way as getDistanceUnit.
		String v = getStringPref("dateunit", "0");
		try {
			return Integer.parseInt(v);
		} catch (Exception ex) {
			return 0;
		}
	}

	public boolean isTimeUnit24() {
		return getBooleanPref("timeunit24", true);
	}

	public String getVersionName() {
		return getStringPref("versionname");
	}

	public void setVersionName(String value) {
		setStringPref("versionname", value);
	}

	public boolean isBootStart() {
		return getBooleanPref("bootstart", false);
	}

	public boolean isPollNotifyDisabled() {
		return getBooleanPref("pollnotify_disabled", true);
	}

	public boolean isPollNotifyEnabled() {
		return getBooleanPref("pollnotify_enabled", true);
	}

	public boolean isPollNotifyFound() {
		return getBooleanPref("pollnotify_found", true);
	}

	public boolean isPollNotifyNotFound() {
		return getBooleanPref("pollnotify_notfound", true);
	}

	public boolean isPollNotifyNeedsMaintenance() {
		return getBooleanPref("pollnotify_needsmaintenance", true);
	}

	public boolean isPollNotifyOwnerMaintenance() {
		return getBooleanPref("pollnotify_ownermaintenance", true);
	}

	public boolean isPollNotifyPublished() {
		return getBooleanPref("pollnotify_published", true);
	}

	public boolean isPollNotifyArchived() {
		return getBooleanPref("pollnotify_archived", true);
	}

	public boolean isPollNotifyUnarchived() {
		return getBooleanPref("pollnotify_unarchived", true);
	}

	public boolean isPollNotifyNote() {
		return getBooleanPref("pollnotify_note", true);
	}

	public boolean isPollNotifyTimeForEvent() {
		return getBooleanPref("pollnotify_timeforevent", true);
	}

	public boolean isPollNotifyCacheUpdated() {
		return getBooleanPref("pollnotify_cacheupdated", true);
	}

	public boolean isPollNotifyCacheInserted() {
		return getBooleanPref("pollnotify_cacheinserted", true);
	}

	public boolean isPollNotifyCoords() {
		return getBooleanPref("pollnotify_coords", true);
	}

	public boolean isPollNotifyOther() {
		return getBooleanPref("pollnotify_other", true);
	}

	public boolean isPollNotifyResults() {
		return getBooleanPref("pollnotify_results", true);
	}

	public boolean isPollNotification() {
		return getBooleanPref("pollnotification", true);
	}

	public String getPollRingtone() {
		return getStringPref("pollringtone");
	}

	public boolean isPollVibrate() {
		return getBooleanPref("pollvibrate", false);
	}

	public boolean isEmailPoll() {
		return getBooleanPref("emailpoll", false);
	}

	public int getEmailFrequency() {
		// Parsed without a try block, unlike the other string-backed numbers. Non-numeric text
		// here throws NumberFormatException to the caller, while an absent key gives 60.
		return Integer.parseInt(getStringPref("emailfrequency", "60"));
	}

	public int getEmailPort() {
		// Stored as an int, unlike the string-backed numbers above. A string stored under this key
		// is replaced by 995.
		return getIntPref("emailport", 995);
	}

	public String getEmailHost() {
		return getStringPref("emailhost", "pop.gmail.com");
	}

	public boolean isEmailSsl() {
		return getBooleanPref("emailssl", true);
	}

	public boolean isEmailDelete() {
		return getBooleanPref("emaildelete", true);
	}

	public int getDiscardMapTiles() {
		return getIntPref("discardmaptiles", 3650);
	}

	public int getDiscardLog() {
		return getIntPref("discardlog", 3650);
	}

	public int getDiscardImages() {
		return getIntPref("discardimages", 3650);
	}

	public int getDiscardEvent() {
		return getIntPref("discardevent", 60);
	}

	public boolean isMapCheckUpdates() {
		return getBooleanPref("mapcheckupdates", false);
	}

	public boolean isMapCacheDownload() {
		return getBooleanPref("mapcachedownload", false);
	}

	public boolean isMapOffline() {
		return getBooleanPref("mapoffline", false);
	}

	public String getMapTheme() {
		return getStringPref("maptheme", "DEFAULT");
	}

	public int getTrailMinDistance() {
		return getIntPref("trailmindistance", 5);
	}

	public int getTrailMinTime() {
		return getIntPref("trailmintime", 2);
	}

	public boolean isMapGrid() {
		return getBooleanPref("mapgrid", false);
	}

	public boolean isMapDirectionUp() {
		return getBooleanPref("mapdirectionup", true);
	}

	public boolean isMapCoords() {
		return getBooleanPref("mapcoords", false);
	}

	public boolean isMapDebugInfo() {
		return getBooleanPref("mapdebuginfo", false);
	}

	public long getLiveApiCalls() {
		// Counters are stored as longs and grow through incrementCounter. Each one starts at 0.
		return getLongPref("live_api_calls", 0);
	}

	public long getLiveApiRetries() {
		return getLongPref("live_api_retries", 0);
	}

	public long getLiveApiErrors() {
		return getLongPref("live_api_errors", 0);
	}

	public long getMapLastCoord() {
		// Latitude and longitude live in two int keys and are combined into one long by
		// GeoUtils.pack. When the keys are absent, both fall back to the fixed pair shown here.
		return GeoUtils.pack(getIntPref("maplastlat", 59325080), getIntPref("maplastlon", 18070400));
	}

	public void setMapLastCoord(long loc) {
		// GeoUtils splits the packed long back into its two int parts. Each part is written as its
		// own preference, the reverse of getMapLastCoord.
		setIntPref("maplastlat", GeoUtils.latitudeOf(loc));
		setIntPref("maplastlon", GeoUtils.longitudeOf(loc));
	}

	public long getMapLastBottomRightCoord() {
		// Same two-int storage and default pair as getMapLastCoord, but under separate keys.
		return GeoUtils.pack(getIntPref("maplast_bottomright_lat", 59325080), getIntPref("maplast_bottomright_lon", 18070400));
	}

	public void setMapLastBottomRightCoord(long loc) {
		setIntPref("maplast_bottomright_lat", GeoUtils.latitudeOf(loc));
		setIntPref("maplast_bottomright_lon", GeoUtils.longitudeOf(loc));
	}

	public long getMapLastTopLeft() {
		// Same packing scheme, with its own pair of keys for the top-left corner.
		return GeoUtils.pack(getIntPref("maplast_topleft_lat", 59325080), getIntPref("maplast_topleft_lon", 18070400));
	}

	public void setMapLastTopLeft(long loc) {
		setIntPref("maplast_topleft_lat", GeoUtils.latitudeOf(loc));
		setIntPref("maplast_topleft_lon", GeoUtils.longitudeOf(loc));
	}

	public int getMapLastZoom() {
		return getIntPref("maplastzoom", 14);
	}

	public void setMapLastZoom(int zoom) {
		setIntPref("maplastzoom", zoom);
	}

	public void setMapLastRouteId(int value) {
		setIntPref("maplastrouteid", value);
	}

	public long getMapIndexTime() {
		return getLongPref("MapIndexTime", 0);
	}

	public void setMapIndexTime(long value) {
		setLongPref("MapIndexTime", value);
	}

	public float getMapOfflineFontSize() {
		// Parsed as a float from a string. The default is "2", and unparsable text gives 0.
		String v = getStringPref("mapofflinefontsize", "2");
		try {
			return Float.parseFloat(v);
		} catch (Exception ex) {
			return 0;
		}
	}

	public void setDestinationCoord(long value) {
		// Kept as a single long under one key, unlike the map coordinates, which are split into
		// two int keys.
		setLongPref("destinationcoord", value);
	}

	public void setDestinationId(String value) {
		setStringPref("destinationid", value);
	}

	public int getCompassMode() {
		return getIntPref("compassmode", 0);
	}

	public void setCompassMode(int value) {
		setIntPref("compassmode", value);
	}

	public int getMapTileReload() {
		return getIntPref("maptilereload", 90);
	}

	public void incrementLiveApiCalls() {
		incrementCounter("live_api_calls");
	}

	public void incrementLiveApiErrors() {
		incrementCounter("live_api_errors");
	}

	public void incrementLiveApiRetries() {
		incrementCounter("live_api_retries");
	}

	/**
	 * Read-modify-write on a long key. An absent key counts from 0, so the first call stores 1,
	 * and a stored 4 becomes 5. A key holding a non-long is reset to 0 by getLongPref, so the
	 * stored result is 1.
	 */
	public void incrementCounter(String name) {
		long n = getLongPref(name, 0);
		setLongPref(name, ++n);
	}

}
