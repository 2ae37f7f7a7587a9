/*
 * Talks to the remote geocaching web API and stores what comes back in the local database. Each
 * public method builds a GeocacheQuery (fields, filters, expansions, paging) or a JSON body and
 * sends it through the shared GeocachingClient. A GeocacheDetails object carries the request
 * context (query, timestamp, cache, user) to the shared GeocachingParser session and brings parsed
 * results back. List endpoints are read in pages of 50 or fewer, and a loop continues only while
 * the parser's favoritePoints value equals the running offset. Uploads post local drafts and then
 * delete or update local rows. Request methods end with session.finishPreviousParse in a finally
 * block, often followed by clearPools, and errors go to session.handleError.
 */
package api.parser;

import app.state.ItemChangeLog;
import app.state.EntryChangeLog;
import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.model.Geocache;
import app.cache.model.LogEntry;
import app.cache.model.LogImage2;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.CacheType;
import app.cache.model.TravelBugLogImage;
import app.cache.model.Travelbug;
import app.cache.model.TravelbugLog;
import app.cache.model.User;
import app.cache.model.UserProfile;
import app.cache.model.Waypoint;
import app.cache.util.Base64Encoder;
import app.cache.util.BitmapWrapper;
import app.cache.util.DateUtils;
import app.cache.util.GeoUtils;
import app.cache.util.ResourceException;
import app.cache.util.TileBounds;
import app.garmerel.ImportStats;

import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All requests go through client, which was built around the same session object, so the parse
 * state one call leaves in session is closed by that call's own finishPreviousParse before the
 * next call starts.
 */
public class RemoteSync {

	/**
	 * Selects the profile fields fetchUserProfile asks for: YourFull asks for counts, identity,
	 * images and geocacheLimits; YourLimits asks only for referenceCode and geocacheLimits;
	 * OtherFull asks for everything except geocacheLimits.
	 */
	private enum ProfileScope {
		YourFull,
		YourLimits,
		OtherFull
	}

	private final MainApplication app;
	/**
	 * Not final because reloadDatabase replaces it with the application's current database, and
	 * every later query and transaction in this class uses the new one.
	 */
	private DatabaseWrapper db;
	/**
	 * Shared parser session: it receives the results of every request, and its
	 * finishPreviousParse, clearPools and handleError calls close parse state, release pooled
	 * objects and record errors.
	 */
	private final GeocachingParser session;
	private final GeocachingClient client;

	/**
	 * The session is created first because the client is built around it, so responses fetched by
	 * client are parsed into that same session.
	 */
	public RemoteSync(MainApplication application) {

		app = application;
		db = application.getDatabase();
		session = new GeocachingParser(application);

		client = new GeocachingClient(application, session);
	}

	/**
	 * Converts epoch milliseconds to ISO time text; used for publishedDate ranges, trackable log
	 * dates and the after/before dates of user log queries.
	 */
	private String formatDate(long dateEpoch) {
		return DateUtils.formatIsoTime(dateEpoch);
	}

	/**
	 * Loads, in batches, the caches named in logParser.attributes through searchGeocaches, then
	 * saves each parsed log in logParser.waypoints against its local cache in one transaction.
	 * Returns true on empty input and after a full save, and false if any batch search or the save
	 * fails.
	 */
	private boolean processLogCodes(Query location, ImportStats stats, long timestamp, GeocacheDetails logParser) {

		ArrayList<LogEntry> drafts = logParser.waypoints;
		// No parsed logs or no code list means nothing to store, which counts as success so the
		// caller's paging loop goes on.
		if (drafts == null || logParser.attributes == null || drafts.size() == 0) {
			return true;
		}

		int sz = logParser.attributes.size();
		// Ceiling division by 50: for example 120 codes give (120 + 49) / 50 = 3 batches, covering
		// indices 0–49, 50–99 and 100–119.
		int count = (sz + 49) / 50;

		// Fetch the logged caches in batches of 50 codes
		for (int i = 0; i < count; i++) {

			StringBuilder buffer = new StringBuilder(sz * 6);
			int end = Math.min(sz, i * 50 + 50);

			for (int j = i * 50; j < end; j++) {

				// A comma goes before every code except the first of its batch, giving "A,B,C"
				// with no leading or trailing separator.
				if (j > i * 50) {
					buffer.append(',');
				}

				buffer.append(logParser.attributes.get(j));
			}

			// A fresh query per batch keeps the caller's query unchanged; only its light flag is
			// copied, so log detail matches the caller's request.
			Query query = new Query();
			query.setSearchType(Query.SearchType.CacheCodes);
			query.setLight(location.isLight());
			query.setCacheCodes(buffer.toString());

			// The caches are fetched before any log is saved because the save step below looks
			// each cache up locally by code, and logs with no local cache are dropped.
			if (!searchGeocaches(query, stats, timestamp)) {
				return false;
			}
		}

		try {

			// All log saves share one transaction; it is marked successful only after the loop, so
			// an exception leaves none of this batch's writes marked successful.
			db.beginTransaction();

			String filterName = location.getLabel();

			for (LogEntry log : logParser.waypoints) {

				// The value returned by getUserName is used as the cache code; a null throws,
				// which goes to the catch below and fails the whole batch.
				String cacheCode = log.getUserName();
				if (cacheCode == null) {
					throw new Exception("CacheCode missing in log");
				}

				Geocache geocache = Geocache.findByGcCode(db, cacheCode);
				// Logs whose cache is still not in the database after the searches are skipped
				// without error.
				if (geocache != null) {
					log.setCacheId(geocache.getCacheId());
					log.saveWithListener(db, stats);

					// Only logs whose finder's gs id text equals the query's label go on to change
					// the cache's own state through applyLogChange.
					if (log.getFinder().getGsIdText().equals(filterName)) {
						geocache.applyLogChange(db, log, true, false);
					}
				}
			}

			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {

			// Errors here are reported under GetUsersGeocacheLogs, the only caller's method, and
			// the method returns false.
			session.handleError(e, ApiMethod.GetUsersGeocacheLogs);
			return false;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reads every page of trackables for one list type into the parser, with request as context.
	 * The integer filterType is sent unchanged as the "type" parameter; the two callers pass 3 and
	 * 1. Returns false on the first failed page.
	 */
	private boolean syncTrackables(ApiMethod method, int filterType, Query request) {

		try {

			GeocacheDetails params = new GeocacheDetails();
			params.location = request;

			int skip = 0;
			boolean hasMore;

			do {

				int sz = 50;
				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, sz);
				query.setInt("type", filterType);

				query.addField("referenceCode");
				query.addField("name");
				query.addField("currentGeocacheCode");
				query.addField("description");
				query.addField("goal");
				query.addField("trackableType");
				query.addField("isMissing");
				query.addField("inHolderCollection");
				query.addField("kilometersTraveled");
				query.addField("releasedDate");
				query.addField("owner");
				query.addField("holder");

				// Each trackable comes with at most 5 of its images.
				query.addExpansion("images", 5);

				if (!request(method, "/v1/trackables", query, params, null)) {
					return false;
				}

				// Example: after a first page skip is 50, so a second page is fetched only if
				// favoritePoints is exactly 50; any other value ends the loop.
				skip += sz;
				hasMore = params.favoritePoints == skip;
			} while (hasMore);

			// On success the result comes from finishPreviousParse; the call in finally still runs
			// on an early return or exception and closes the parse.
			return session.finishPreviousParse();
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Fetches every page of trackables currently in one cache, each with up to 5 images and 5 logs
	 * (with their images), attributing them to that cache. Used by syncAll after trackable logs
	 * are uploaded.
	 */
	private boolean refreshCacheTrackables(Geocache location) {

		try {

			String url = String.format("/v1/geocaches/%s/trackables", location.getCode());

			GeocacheDetails params = new GeocacheDetails();
			// favoritePoints starts at 0 and is compared with the offset after each page, so this
			// reset keeps the paging check from reading a leftover value.
			params.favoritePoints = 0;

			// cacheType holds the cache the parsed trackables are attached to.
			params.cacheType = location;

			int skip = 0;
			boolean hasMore;

			do {

				int pageSize = 50;
				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, pageSize);

				query.addField("referenceCode");
				query.addField("name");
				query.addField("currentGeocacheCode");
				query.addField("description");
				query.addField("goal");
				query.addField("trackableType");
				query.addField("isMissing");
				query.addField("inHolderCollection");
				query.addField("releasedDate");
				query.addField("holder");
				query.addField("owner");
				query.addField("holder");

				query.addExpansion("images", 5);
				query.addExpansion("trackablelogs", 5);
				query.addExpansion("trackablelogs.images", 5);

				if (!request(ApiMethod.GetTrackablesInCache, url, query, params, null)) {
					return false;
				}

				skip += pageSize;
				hasMore = params.favoritePoints == skip;
			} while (hasMore);

			return session.finishPreviousParse();
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * POST through the client with no import statistics object.
	 */
	private boolean postRequest(ApiMethod method, String url, GeocacheQuery query, JSONObject settings,
	                            GeocacheDetails parser) {
		return client.postRequest(method, url, query, settings, parser, null);
	}

	/**
	 * PUT through the client with no import statistics object.
	 */
	private boolean putRequest(ApiMethod method, String url, GeocacheQuery query, JSONObject settings,
	                            GeocacheDetails parser) {
		return client.putRequest(method, url, query, settings, parser, null);
	}

	/**
	 * Uploads one image to an existing geocache log, addressed by the log's gc code. Returns
	 * false, without any request, when the image cannot be read, so upload loops in callers stop
	 * there.
	 */
	private boolean uploadLogImage(LogEntry log, LogImage2 logFile) {

		try {

			String url = String.format("/v1/geocachelogs/%s/images", log.getGcCode());

			GeocacheDetails params = new GeocacheDetails();

			BitmapWrapper original = logFile.getPrimaryImage(false);
			if (original == null || !original.isValid()) {
				return false;
			}

			JSONObject query = new JSONObject();
			query.put("description", logFile.getDescription());
			// The image is recompressed to bytes and sent as base64 text inside the JSON body
			// together with its description and guid.
			query.put("base64ImageData", Base64Encoder.encode(original.compressToBytes()));
			query.put("guid", logFile.getGuid());

			if (!postRequest(ApiMethod.UploadImageToGeocacheLog, url, null, query, params)) {
				return false;
			}

			return session.finishPreviousParse();
		} catch (JSONException ex) {

			// A JSON building error is reported under UploadImageToGeocacheLog and the image
			// counts as not uploaded.
			session.handleError(ex, ApiMethod.UploadImageToGeocacheLog);
			return false;
		} finally {
			session.finishPreviousParse();
		}
	}

	/**
	 * Reads every page of souvenirs for one user into the parser, with the user in params.details.
	 */
	private boolean syncSouvenirs(User account) throws ResourceException {

		try {

			String code = account.getGsIdText();
			// Without a reference code the URL cannot be built; the ResourceException leaves this
			// method after finally runs and is handled by syncUserSouvenirs.
			if (code == null || code.length() == 0) {
				throw new ResourceException("Unable to retrieve user reference code");
			}

			String url = String.format("/v1/users/%s/souvenirs", code);

			GeocacheDetails params = new GeocacheDetails();
			params.details = account;

			int skip = 0;
			boolean hasMore;

			do {

				int sz = 50;
				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, sz);
				query.addField("id");
				query.addField("title");
				query.addField("description");
				query.addField("imagePath");
				query.addField("thumbImagePath");
				query.addField("foundDateUtc");

				if (!request(ApiMethod.GetUserSouvenirs, url, query, params, null)) {
					return false;
				}

				skip += sz;
				hasMore = params.favoritePoints == skip;
			} while (hasMore);

			return session.finishPreviousParse();
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Fetches one user profile by code ("me" for the signed-in user) and parses it; scope selects
	 * which fields are requested. Returns false if the request fails.
	 */
	private boolean fetchUserProfile(String code, ApiMethod method, ProfileScope scope) {

		try {

			String url = String.format("/v1/users/%s", code);

			GeocacheQuery query = GeocacheQuery.create();

			query.addField("referenceCode");
			// Counts, name, membership, join date, images and profile text are asked for in both
			// full scopes, never for YourLimits.
			if (scope == ProfileScope.YourFull || scope == ProfileScope.OtherFull) {
				query.addField("findCount");
				query.addField("hideCount");
				query.addField("favoritePoints");

				query.addField("username");
				query.addField("membershipLevelId");
				query.addField("joinedDateUtc");

				query.addField("avatarUrl");
				query.addField("bannerUrl");
				query.addField("profileText");

				query.addField("geocacheFindCounts");
				query.addField("geocacheHideCounts");
			}

			// geocacheLimits is asked for only for the signed-in user's scopes.
			if (scope == ProfileScope.YourFull || scope == ProfileScope.YourLimits) {
				query.addField("geocacheLimits");
			}

			// No context is set on the parser here, so the parser gets only the response itself.
			GeocacheDetails params = new GeocacheDetails();

			if (!request(method, url, query, params, null)) {
				return false;
			}

			return session.finishPreviousParse();
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Works like uploadLogImage, but for trackable logs. The URL uses the log id formatted by
	 * DateUtils.formatTrackableLogCode.
	 */
	private boolean uploadTrackableLogImage(TravelbugLog log, TravelBugLogImage logFile) {

		try {

			// The trackable log id is turned into its code form by
			// DateUtils.formatTrackableLogCode before it goes into the URL.
			String url = String.format("/v1/trackablelogs/%s/images", DateUtils.formatTrackableLogCode(log.getGsId()));

			GeocacheDetails params = new GeocacheDetails();

			BitmapWrapper original = logFile.getPrimaryImage(false);
			if (original == null || !original.isValid()) {
				return false;
			}

			JSONObject query = new JSONObject();
			query.put("description", logFile.getDescription());
			query.put("base64ImageData", Base64Encoder.encode(original.compressToBytes()));
			query.put("guid", logFile.getGuid());

			if (!postRequest(ApiMethod.UploadImageToTrackableLog, url, null, query, params)) {
				return false;
			}

			return session.finishPreviousParse();
		} catch (JSONException ex) {

			session.handleError(ex, ApiMethod.UploadImageToTrackableLog);
			return false;
		} finally {
			session.finishPreviousParse();
		}
	}

	/**
	 * Uploads one draft geocache log, then its images, then deletes the draft locally, lowers
	 * available favorite points if the log used one, and re-fetches the cache when images or a
	 * favorite point changed it. Returns false at the first failing step; failures before the
	 * local delete keep the draft.
	 */
	private boolean uploadGeocacheLog(Query location, LogEntry log) {

		try {

			Geocache entry = log.loadCache(db);
			if (entry == null) {
				return false;
			}

			// Images are loaded before the POST; the same list drives the uploads and the later
			// check on whether the cache must be re-fetched.
			ArrayList<LogImage2> files = log.loadImages(db, Integer.MAX_VALUE);

			JSONObject settings = new JSONObject();
			// putOpt leaves out a key whose value is null instead of writing it.
			settings.putOpt("geocacheCode", entry.getCode());
			settings.putOpt("loggedDate", DateUtils.formatIsoTime(log.getDate()));
			// Line breaks are sent as CRLF: "Found it\nThanks" becomes "Found it\r\nThanks".
			settings.put("text", log.getText().replace("\n", "\r\n"));
			settings.put("usedFavoritePoint", log.isFavorited());

			JSONObject section = new JSONObject();
			// The log type goes as a nested object holding only its code, for example {"id":
			// code}.
			section.put("id", log.getType().getCode());
			settings.put("geocacheLogType", section);

			GeocacheDetails params = new GeocacheDetails();
			params.location = location;
			params.cacheType = entry;

			GeocacheQuery query = GeocacheQuery.create();
			query.addField("referenceCode");
			query.addField("text");
			query.addField("isEncoded");
			query.addField("owner");
			query.addField("geocacheCode");
			query.addField("geocacheLogType");
			query.addField("updatedCoordinates");
			query.addField("loggedDate");
			query.addField("images");

			if (!postRequest(ApiMethod.CreateGeocacheLog, "/v1/geocachelogs", query, settings, params)) {
				return false;
			}

			if (files.size() > 0) {
				for (int i = 0; i < files.size(); i++) {

					LogImage2 entity = files.get(i);

					// params.createdLog is the log the parser built from the POST response; each
					// image is uploaded against it, and the first failed image ends the method
					// before the draft is deleted.
					if (!uploadLogImage(params.createdLog, entity)) {
						return false;
					}
				}
			}

			if (!session.finishPreviousParse()) {
				return false;
			}

			try {

				// Deleting the draft and lowering points share one transaction so both are marked
				// successful together.
				db.beginTransaction();

				log.delete(db, false);
				if (log.isFavorited()) {

					UserProfile profile = app.waitForUserProfile();
					if (profile != null) {
						// A favorited log used up one point, so the local available count drops by
						// one; with no profile loaded nothing changes.
						profile.setPointsAvailable(profile.getPointsAvailable() - 1);
						profile.save(db);
					}
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// Listeners on the primary store are told about the delete only after the transaction
			// has ended.
			EntryChangeLog diff = app.getPrimaryStore();
			diff.beginChange();
			diff.addDelete(log, log.loadCache(db));
			diff.notifyChanged();

			// Without images or a favorite point the cache data is unchanged remotely, so no
			// re-fetch is needed.
			if (files.size() == 0 && !log.isFavorited()) {
				return true;
			}

			Query graphParams = new Query();
			graphParams.setSearchType(Query.SearchType.CacheCodes);
			graphParams.setCacheCodes(entry.getCode());
			graphParams.setLight(false);

			// The re-fetch is a full (not light) search for this single code, with no statistics
			// and timestamp 0.
			return searchGeocaches(graphParams, null, 0);
		} catch (Exception ex) {

			// Any exception, including database errors, is reported under CreateGeocacheLog and
			// the method returns false.
			session.handleError(ex, ApiMethod.CreateGeocacheLog);
		} finally {
			session.finishPreviousParse();
		}

		return false;
	}

	/**
	 * Turns a Query into search filters: the area or code list from the search type, then status,
	 * membership level, publish dates, types, size, terrain, difficulty, favorites and user
	 * filters. Filters whose values are zero, empty or null are left out.
	 */
	private GeocacheQuery buildSearchParams(Query request) {

		GeocacheQuery params = GeocacheQuery.create();

		switch (request.getSearchType()) {
			case CacheCodes:
				String codeFilter = request.getCacheCodes();
				if (codeFilter != null && codeFilter.length() > 0) {
					params.addFilter("codes", codeFilter);
				}
				break;
			case PointRadius:

				long coords = request.getCenter();

				// Coordinates are stored as scaled integers; dividing by 1e6 gives degrees, for
				// example 52500000 becomes 52.5.
				double lat = GeoUtils.latitudeOf(coords) / 1e6d;
				double lng = GeoUtils.longitudeOf(coords) / 1e6d;

				// Example: center 52.5, 13.4 with radius 500 gives "[52.5,13.4]+radius:500m".
				params.addFilter("location", String.format("[%s,%s]+radius:%sm", lat, lng, request.getRadius()));
				break;

			case Viewport:

				long hcoords = request.getLeftTop();
				long toCoords = request.getRightBottom();

				double hLat = GeoUtils.latitudeOf(hcoords) / 1e6d;
				double hLng = GeoUtils.longitudeOf(hcoords) / 1e6d;

				double toLat = GeoUtils.latitudeOf(toCoords) / 1e6d;
				double toLng = GeoUtils.longitudeOf(toCoords) / 1e6d;

				// The box runs from the left-top corner to the right-bottom corner:
				// "[[topLat,leftLng],[bottomLat,rightLng]]".
				params.addFilter("box", String.format("[[%s,%s],[%s,%s]]", hLat, hLng, toLat, toLng));
				break;
			default:
				break;
		}

		// Apply filters
		int state = request.getAvailable();
		int ptype = request.getPremium();

		// 0 means "no filter" for both values; available 1 asks for active caches and any other
		// non-zero value for inactive ones, premium 1 asks for "premium" and any other non-zero
		// value for "basic".
		if (state != 0 || ptype != 0) {

			if (state != 0) {
				params.addFilterBool("isActive", state == 1);
			}

			if (ptype != 0) {
				params.addFilter("level", ptype == 1 ? "premium" : "basic");
			}
		}

		if (request.isPublishedLastRun()) {

			long end = System.currentTimeMillis();
			long start = request.getRunDate();

			// With no previous run date the window is the last 3 days, ending now.
			if (start == 0) {
				start = end - TimeUnit.DAYS.toMillis(3);
			}

			params.addFilter("publishedDate", "[" + formatDate(start) + "," + formatDate(end) + "]");
		} else if (request.isPublishedBetween()) {

			// A missing bound leaves its side empty: only a from date gives "[from,]", only a to
			// date gives "[,to]", and neither adds no filter.
			if (request.getPublishedFrom() > 0 && request.getPublishedTo() > 0) {
				params.addFilter("publishedDate", "[" + formatDate(request.getPublishedFrom()) + "," + formatDate(request.getPublishedTo()) + "]");
			} else if (request.getPublishedFrom() > 0) {
				params.addFilter("publishedDate", "[" + formatDate(request.getPublishedFrom()) + ",]");
			} else if (request.getPublishedTo() > 0) {
				params.addFilter("publishedDate", "[," + formatDate(request.getPublishedTo()) + "]");
			}
		}

		// Type codes are comma-joined, so two types give "code1,code2".
		ArrayList<CacheType> cacheTypes = request.getCacheTypes();
		if (cacheTypes.size() > 0) {

			int count = 0;
			StringBuilder buffer = new StringBuilder();

			for (CacheType cacheType : cacheTypes) {
				if (count > 0) {
					buffer.append(",");
				}

				buffer.append(cacheType.getCode());
				++count;
			}

			params.addFilter("type", buffer.toString());
		}

		String sizeFilter = request.getSizeText();
		// The size, terrain and difficulty texts are dereferenced directly, so their getters must
		// never return null; an empty text adds no filter.
		if (sizeFilter.length() > 0) {
			params.addFilter("size", sizeFilter);
		}

		String terrainFilter = request.getTerrainText();
		if (terrainFilter.length() > 0) {
			params.addFilter("terrain", terrainFilter);
		}

		String difficultyFilter = request.getDifficultyText();
		if (difficultyFilter.length() > 0) {
			params.addFilter("difficulty", difficultyFilter);
		}

		int minPoints = request.getMinFavPoints();
		int maxPoints = request.getMaxFavPoints();

		// Only the minimum is sent, and only when both the minimum and maximum are positive.
		if (minPoints > 0 && maxPoints > 0) {
			params.addFilterInt("minFav:", minPoints);
		}

		String notFoundByUser = request.getNotFoundByUser();
		if (notFoundByUser != null && notFoundByUser.length() > 0) {
			// The not-found-by filter excludes caches found by the named user; the two hiddenBy
			// filters below include or exclude caches hidden by a named user.
			params.addNotFilter("foundBy", notFoundByUser);
		}

		String hiddenByFilter = request.getHiddenByUser();
		if (hiddenByFilter != null && hiddenByFilter.length() > 0) {
			params.addFilter("hiddenBy", hiddenByFilter);
		}

		String excludedHiddenByFilter = request.getNotHiddenByUser();
		if (excludedHiddenByFilter != null && excludedHiddenByFilter.length() > 0) {
			params.addNotFilter("hiddenBy", excludedHiddenByFilter);
		}

		return params;
	}

	/**
	 * Posts one unsynced trackable log for the given cache, uploads its images, then deletes the
	 * local log and notifies the user store. Returns true once the POST and image uploads succeed;
	 * returns false if the trackable is missing locally, any request fails or an exception occurs.
	 */
	private boolean uploadTrackableLog(Query location, TravelbugLog log, Geocache geocache) {

		try {

			Travelbug entry = log.loadTravelbug(db);
			if (entry == null) {
				return false;
			}

			String cacheCode = geocache.getCode();

			ArrayList<TravelBugLogImage> files = log.getLogs(db, Integer.MAX_VALUE);

			GeocacheDetails params = new GeocacheDetails();
			params.location = location;
			// logCount is the number of logs the trackable already has locally, handed to the
			// parser with the response.
			params.logCount = entry.getLogs(db).size();

			GeocacheQuery query = GeocacheQuery.create();
			query.addField("referenceCode");
			query.addField("geocacheCode");
			query.addField("text");
			query.addField("isRot13Encoded");
			query.addField("owner");
			query.addField("trackableLogType");
			query.addField("loggedDate");
			query.addField("coordinates");

			query.addField("images");

			JSONObject settings = new JSONObject();
			settings.put("geocacheCode", cacheCode);
			settings.put("trackableCode", entry.getRef());
			// The trackable is identified by both its reference and its tracking number.
			settings.put("trackingNumber", entry.getTrackingNumber());
			settings.put("loggedDate", formatDate(log.getDateCreated()));
			settings.put("text", log.getText().replace("\n", "\r\n"));

			JSONObject section = new JSONObject();
			section.put("id", log.getLogType().getCode());
			settings.put("trackableLogType", section);

			if (!postRequest(ApiMethod.CreateTrackableLog, "/v1/trackablelogs", query, settings, params)) {
				return false;
			}

			for (int i = 0; i < files.size(); i++) {

				TravelBugLogImage entity = files.get(i);

				// createdTrackableLog is the log the parser built from the POST response; a failed
				// image stops before the local delete.
				if (!uploadTrackableLogImage(params.createdTrackableLog, entity)) {
					return false;
				}
			}

			// The local log is deleted and the change published only when finishing the parse
			// succeeds.
			if (session.finishPreviousParse()) {

				log.delete(db);

				ItemChangeLog diff = app.getUserStore();
				diff.beginChange();
				diff.addDelete(log, entry);
				diff.notifyChanged();
			}

			return true;
		} catch (Exception ex) {

			session.handleError(ex, ApiMethod.CreateTrackableLog);
		} finally {
			session.finishPreviousParse();
		}

		return false;
	}

	/**
	 * Sends a DELETE request without checking its response.
	 */
	private void sendNoResult(ApiMethod method, String url, GeocacheQuery query, JSONObject settings,
	                          GeocacheDetails parser) {
		client.deleteRequest(method, url, query, settings, parser, null);
	}

	/**
	 * GET through the client; stats may be null when the call imports nothing countable.
	 */
	private boolean request(ApiMethod method, String url, GeocacheQuery query, GeocacheDetails parser,
	                        ImportStats stats) {

		return client.getRequest(method, url, query, parser, stats);
	}

	/**
	 * Single unpaged GET; the result is the request's own outcome, and finally still closes the
	 * parse and clears pools.
	 */
	public boolean syncCountries() {

		try {

			GeocacheDetails xml = new GeocacheDetails();
			return request(ApiMethod.GetCountries, "/v1/countries", null, xml, null);
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Message of the last error the client recorded, for display after a false result.
	 */
	public String getErrorMessage() {
		return client.getLastError();
	}

	/**
	 * Reads every page of images for the cache held in request.getSource(), with request as parser
	 * context. A failed page ends the method silently.
	 */
	public void syncCacheImages(Query request) {

		try {

			Geocache source = request.getSource();
			String sourceCode = source.getCode();

			String url = String.format("/v1/geocaches/%s/images", sourceCode);

			GeocacheDetails parser = new GeocacheDetails();
			parser.favoritePoints = 0;
			parser.location = request;

			int skip = 0; // No skip on first list
			boolean hasMore;

			do {

				int pageSize = 50;
				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, pageSize);

				query.addField("referenceCode");
				query.addField("description");

				query.addField("largeUrl");
				query.addField("url");
				query.addField("thumbnailUrl");

				if (!request(ApiMethod.GetImagesForGeocache, url, query, parser, null)) {
					return;
				}

				skip += pageSize;
				hasMore = parser.favoritePoints == skip;
			} while (hasMore);

			session.finishPreviousParse();
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Owned trackables are read with type value 3.
	 */
	public boolean syncOwnedTrackables(Query query) {

		return syncTrackables(ApiMethod.GetOwnedTrackables, 3, query);
	}

	/**
	 * Reads the caches of the list named by getFilter().getName(), always with full fields.
	 */
	public void syncPocketQuery(Query request, ImportStats stats, long start) {

		try {

			// The list id comes from the query filter's name and goes straight into the URL.
			String listId = request.getFilter().getName();
			String url = String.format("/v1/lists/%s/geocaches", listId);

			GeocacheDetails params = new GeocacheDetails();
			params.location = request;
			params.timestamp = start;

			int skip = 0; // No skip on first list
			boolean hasMore;

			do {

				int sz = 50;
				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, sz);
				// lite is false and the full log field set is selected, so every list cache comes
				// with its logs.
				query.setBool("lite", false);
				query.selectGeocacheLogFields();
				if (!request(ApiMethod.GetPocketQueryData, url, query, params, stats)) {
					return;
				}

				skip += sz;
				hasMore = params.favoritePoints == skip;
			} while (hasMore);

			session.finishPreviousParse();
		} finally {

			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Reads every page of the signed-in user's lists with types "pq", asking for name, count, size
	 * and last update of each.
	 */
	public void syncPocketQueryList() {

		try {

			GeocacheDetails parser = new GeocacheDetails();

			int skip = 0; // No skip on first list
			boolean hasMore;

			do {

				int pageSize = 50;
				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, pageSize);
				query.setParam("types", "pq");
				query.addField("referenceCode");
				query.addField("lastUpdatedDateUtc");

				query.addField("name");
				query.addField("count");
				query.addField("sizeInBytes");

				String url = "/v1/users/me/lists";

				if (!request(ApiMethod.GetPocketQueryList, url, query, parser, null)) {
					return;
				}

				skip += pageSize;
				hasMore = parser.favoritePoints == skip;
			} while (hasMore);

			session.finishPreviousParse();
		} finally {

			session.finishPreviousParse();
			session.clearPools();
		}
	}

	public boolean syncStates() {

		try {

			GeocacheDetails xml = new GeocacheDetails();
			return request(ApiMethod.GetStates, "/v1/states", null, xml, null);
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Reads the logs of the trackable in location.getDataSource(), up to getMaxTrackableLogs, with
	 * location and timestamp as parser context.
	 */
	public void syncTrackableLogs(Query location, ImportStats stats, long timestamp) {

		try {

			String tbCode = location.getDataSource().getRef();

			String url = String.format("/v1/trackables/%s/trackablelogs", tbCode);

			// Example: a maximum of 30 gives a page size of 30, so after one page skip is 30,
			// which is not below 30, and the loop stops.
			int sz = Math.min(50, location.getMaxTrackableLogs());

			GeocacheDetails parser = new GeocacheDetails();
			parser.location = location;
			parser.timestamp = timestamp;
			// hintCount passes the log limit on to the parser.
			parser.hintCount = location.getMaxTrackableLogs();

			int skip = 0; // No skip on first list
			boolean hasMore;
			do {

				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, sz);

				query.addExpansion("images", 5);

				query.addField("referenceCode");
				query.addField("geocacheCode");
				query.addField("text");
				query.addField("isRot13Encoded");
				query.addField("owner");
				query.addField("trackableLogType");
				query.addField("loggedDate");
				query.addField("coordinates");

				if (!request(ApiMethod.GetTrackableLogsByTBCode, url, query, parser, stats)) {
					return;
				}

				skip += sz;
				// Example with a maximum of 120: pages start at 0, 50 and 100; after the third,
				// skip is 150, which is not below 120, so the loop ends.
				hasMore = parser.favoritePoints == skip && parser.favoritePoints < location.getMaxTrackableLogs();
			} while (hasMore);

			session.finishPreviousParse();
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * The user's own trackables are read with type value 1.
	 */
	public boolean syncUsersTrackables(Query query) {

		return syncTrackables(ApiMethod.GetUsersTrackables, 1, query);
	}

	/**
	 * Refreshes only the signed-in user's geocacheLimits; searches and geotour cache loads call
	 * this after their results are in.
	 */
	public boolean syncYourLimits() {

		return fetchUserProfile("me", ApiMethod.GetYourUserProfile, ProfileScope.YourLimits);
	}

	public boolean syncYourProfile() {

		return fetchUserProfile("me", ApiMethod.GetYourUserProfile, ProfileScope.YourFull);
	}

	/**
	 * True when the client holds a token it considers valid; nothing is requested here.
	 */
	public boolean checkSession() {

		return client.hasValidToken();
	}

	/**
	 * Switches this object, its session and its client's account to the current database; call it
	 * whenever the application's database is replaced.
	 */
	public void reloadDatabase() {

		db = app.getDatabase();
		session.reopenDatabase();
		client.refreshAccount();
	}

	/**
	 * Fetches one cache by the code in request.getCacheCodes(), with full log fields and up to 5
	 * images per trackable and trackable log, then refreshes the user's limits. Returns false if
	 * the cache request fails.
	 */
	public boolean refreshGeocache(Query request, ImportStats stats, long timestamp) {

		String url = "/v1/geocaches/" + request.getCacheCodes();

		GeocacheDetails params = new GeocacheDetails();
		params.location = request;
		params.timestamp = timestamp;

		GeocacheQuery query = GeocacheQuery.create();
		query.selectGeocacheLogFields();

		query.addExpansion("trackables.images", 5);
		query.addExpansion("trackablelogs.images", 5);

		params.location = request;
		params.timestamp = timestamp;
		// premium false is the same value searchGeocaches sets when logs are not skipped.
		params.premium = false;

		if (!request(ApiMethod.RefreshGeocache, url, query, params, stats)) {
			return false;
		}

		// Its result is not checked; the result of this method comes from finishing the cache
		// parse.
		syncYourLimits();

		return session.finishPreviousParse();
	}

	/**
	 * Sends a DELETE for the cache in request.getSource(), passing its code as a query parameter;
	 * the response is not checked.
	 */
	public void removeFavorite(Query request) {

		try {

			GeocacheDetails params = new GeocacheDetails();
			params.location = request;

			Geocache source = request.getSource();

			GeocacheQuery query = GeocacheQuery.create();
			query.setParam("geocacheCode", source.getCode());

			String url = "/v1/lists/favorites/geocaches";

			sendNoResult(ApiMethod.RemoveFavoritePointFromCache, url, query, null, params);
		} finally {
			session.finishPreviousParse();
		}
	}

	/**
	 * Drops the credentials held by the client; later requests need a new authentication.
	 */
	public void clearSession() {
		client.clearCredentials();
	}

	/**
	 * Clears this query's previous results, reads every result page, then for area queries without
	 * extra filters re-fetches by code the local caches in that area chosen by
	 * findInBoundsUpdated. Finally refreshes the user's limits. Returns false on any failed
	 * request or database error.
	 */
	public boolean searchGeocaches(Query request, ImportStats stats, long timestamp) {

		try {

			request.deleteResults(db);

			GeocacheQuery baseFilter = buildSearchParams(request);

			// Logs are skipped for light queries and for non-premium users, except that
			// RefreshCache queries follow the light flag alone.
			boolean skipLogs = request.isLight();
			if (!app.isPremiumUser() && request.getType() != QueryType.RefreshCache) {
				skipLogs = true;
			}

			GeocacheDetails params = new GeocacheDetails();
			params.location = request;
			params.timestamp = timestamp;

			// Query size
			int sz = 50;

			int skip = 0; // No skip on first list
			boolean hasMore;

			do {

				GeocacheQuery query = GeocacheQuery.create();
				// The base filter is built once and merged into a new query for each page, so
				// paging and field settings never build up across pages.
				query.merge(baseFilter);

				query.setPaging(skip, sz);
				query.setParam("lite", String.valueOf(skipLogs));

				if (skipLogs) {
					query.selectGeocacheFields();
				} else {
					query.selectGeocacheLogFields();
				}

				// Only RefreshCache queries also ask for trackables and trackable logs with up to
				// 5 images each.
				if (request.getType() == QueryType.RefreshCache) {
					query.addExpansion("trackables.images", 5);
					query.addExpansion("trackablelogs.images", 5);
				}

				params.location = request;
				params.timestamp = timestamp;
				// The parser gets the same skip-logs flag that chose the field set.
				params.premium = skipLogs;

				if (!request(ApiMethod.SearchForGeocaches, "/v1/geocaches/search", query, params, stats)) {
					return false;
				}

				skip += sz;
				hasMore = params.favoritePoints == skip;
			} while (hasMore);

			// The area pass applies to radius queries with only a left-top corner and to box
			// queries, and only without extra filters, since a filtered result would not match
			// every cache stored in that area.
			if (request.hasLeftTopOnly() || request.hasBounds()) {
				if (!request.hasFilters()) {

					// The search parse is finished first so its caches are saved before the
					// database is queried for the area.
					if (!session.finishPreviousParse()) {
						return false;
					}

					// A radius query is turned into bounds around its left-top point, with the
					// radius cast to int; a box uses its two corners.
					TileBounds region = request.hasLeftTopOnly() ? GeoUtils.bounds(request.getLeftTop(), (int) request.getRadius())
							: new TileBounds(request.getLeftTop(), request.getRightBottom());

					// The cutoff is now minus 3,600,000 ms, that is one hour before the current
					// time.
					long maxAgeMS = System.currentTimeMillis() - 1000 * 60 * 60;
					ArrayList<Geocache> snapshot = Geocache.findInBoundsUpdated(db, region, maxAgeMS, Integer.MAX_VALUE, false);

					if (snapshot.size() > 0) {

						Query request_search = new Query(QueryType.RefreshCache);
						request_search.setSearchType(Query.SearchType.CacheCodes);

						for (Geocache item : snapshot) {
							request_search.addExtra(item.getCode());
						}

						request_search.setLight(skipLogs);

						// The chosen codes go through searchByCodes as one RefreshCache query, in
						// batches of 50, with the same light setting as this search.
						if (!searchByCodes(request_search, stats, timestamp)) {
							return false;
						}
					}
				}
			}

			// Its result is not checked; the result of this method comes from finishing the parse.
			syncYourLimits();

			return session.finishPreviousParse();
		} catch (DatabaseUnavailableException ex) {
			session.handleError(ex, ApiMethod.SearchForGeocaches);
			return false;
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Runs searchGeocaches on this request's extra codes in batches of 50, stopping at the first
	 * failed batch. With 120 codes there are three searches of 50, 50 and 20 codes; with no codes
	 * it returns true at once.
	 */
	public boolean searchByCodes(Query request, ImportStats stats, long timestamp) {

		ArrayList<String> lines = request.getExtras();

		int step = 50;

		for (int skip = 0; skip < lines.size(); ) {

			StringBuilder buffer = new StringBuilder();
			int count = Math.min(skip + step, lines.size());

			for (int i = skip; i < count; i++) {
				if (buffer.length() > 0) {
					buffer.append(',');
				}

				buffer.append(lines.get(i));
			}

			// The same request object is reused, with its code list replaced for each batch.
			request.setCacheCodes(buffer.toString());

			if (!searchGeocaches(request, stats, timestamp)) {
				return false;
			}

			skip += step;
		}

		return true;
	}

	/**
	 * PUTs the cache's note; a null note is left out of the body by putOpt. The response is parsed
	 * only when the request succeeds.
	 */
	public void updateCacheNote(Geocache geocache) {

		try {

			String cacheCode = geocache.getCode();

			String url = String.format("/v1/geocaches/%s/notes", cacheCode);

			JSONObject params = new JSONObject();
			params.putOpt("note", geocache.getNote());

			if (putRequest(ApiMethod.UpdateCacheNote, url, null, params, new GeocacheDetails())) {
				session.finishPreviousParse();
			}
		} catch (JSONException e) {

			session.handleError(e, ApiMethod.UpdateCacheNote);
		} finally {

			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * PUTs the waypoint in request.getSorter() to its remote code, attached to the cache in
	 * request.getSource(). JSON errors go to handleError.
	 */
	public void updateUserWaypoint(Query request) {

		try {

			Waypoint sorter = request.getSorter();
			String code = sorter.getCode();

			String url = String.format("/v1/userwaypoints/%s", code);

			GeocacheDetails parser = new GeocacheDetails();
			parser.location = request;

			JSONObject params = new JSONObject();
			params.put("referenceCode", sorter.getCode());
			params.put("description", sorter.toExportLine());
			params.put("isCorrectedCoordinates", sorter.isCorrection());
			params.put("geocacheCode", request.getSource().getCode());

			JSONObject coords = new JSONObject();
			// Coordinates are sent in degrees, from the stored integers divided by 1e6.
			coords.put("latitude", GeoUtils.latitudeOf(sorter.getCoordinates()) / 1e6d);
			coords.put("longitude", GeoUtils.longitudeOf(sorter.getCoordinates()) / 1e6d);

			params.put("coordinates", coords);

			StringBuilder buffer = new StringBuilder();

			buffer.append(sorter.getDescription());
			buffer.append("\t");

			if (sorter.getIcon() != null) {
				buffer.append(sorter.getIcon());
			}

			buffer.append("\t");

			if (sorter.getFormula() != null) {
				buffer.append(sorter.getFormula());
			}

			buffer.append("\t");

			if (sorter.getFormulaValues() != null) {
				buffer.append(sorter.getFormulaValues());
			}

			// This replaces the export-line description set above with tab-joined description,
			// icon, formula and formula values, absent parts left empty; trim drops trailing tabs,
			// so "Parking" with nothing else becomes "Parking".
			params.put("description", buffer.toString().trim());

			if (putRequest(ApiMethod.UpdateUserWaypoint, url, null, params, parser)) {
				session.finishPreviousParse();
			}
		} catch (JSONException ex) {

			session.handleError(ex, ApiMethod.UpdateUserWaypoint);
		} finally {
			session.finishPreviousParse();
		}
	}

	/**
	 * Looks up the local user whose id is request.getResultCount() and fetches that user's full
	 * profile by gs id text. A missing user or database error is reported under
	 * GetAnotherUsersProfile and gives false.
	 */
	public boolean syncOtherUserProfile(Query request) {

		try {

			User entry = User.getUserById(db, request.getResultCount());
			if (entry == null) {
				throw new ResourceException("Unable to retrieve profile for this user");
			}

			return fetchUserProfile(entry.getGsIdText(), ApiMethod.GetAnotherUsersProfile, ProfileScope.OtherFull);
		} catch (DatabaseUnavailableException | ResourceException ex) {

			session.handleError(ex, ApiMethod.GetAnotherUsersProfile);
		}

		return false;
	}

	/**
	 * Fetches one geotour, named by request.getUrl(), with its display fields; the request's
	 * result is not checked.
	 */
	public void syncGeoTour(Query request, ImportStats stats, long timestamp) {

		try {

			String code = request.getUrl();
			String url = String.format("/v1/geotours/%s", code);

			GeocacheDetails parser = new GeocacheDetails();
			parser.location = request;
			parser.timestamp = timestamp;

			GeocacheQuery query = GeocacheQuery.create();
			query.addField("referenceCode");
			query.addField("name");
			query.addField("description");
			query.addField("postedCoordinates");
			query.addField("geocacheCount");
			query.addField("url");
			query.addField("coverImageUrl");
			query.addField("logoImageUrl");
			query.addField("favoritePoints");
			query.addField("sponsor");

			request(ApiMethod.GetGeoTour, url, query, parser, stats);
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Reads every page of caches in a geotour with full log fields, passing the request's position
	 * to the parser. The user's limits are refreshed only after all pages succeed, since a failed
	 * page returns first.
	 */
	public void syncGeoTourCaches(Query request, ImportStats stats, long timestamp) {

		try {

			String code = request.getUrl();
			String url = String.format("/v1/geotours/%s/geocaches", code);

			GeocacheDetails parser = new GeocacheDetails();
			parser.location = request;
			parser.timestamp = timestamp;
			parser.position = request.getPosition();

			int skip = 0; // No skip on first list
			boolean hasMore;
			do {

				int sz = 50;
				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, sz);
				query.selectGeocacheLogFields();
				query.setBool("lite", false);

				if (!request(ApiMethod.GetGeoTourCaches, url, query, parser, stats)) {
					return;
				}

				skip += sz;
				hasMore = parser.favoritePoints == skip;
			} while (hasMore);

			syncYourLimits();
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Reads every page of geotours; a failed page only ends the loop, with no error result
	 * returned.
	 */
	public void syncGeoTours(Query request, ImportStats stats, long timestamp) {

		try {

			GeocacheDetails parser = new GeocacheDetails();
			parser.location = request;
			parser.timestamp = timestamp;

			int skip = 0; // No skip on first list
			boolean hasMore;

			do {

				int sz = 50;
				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, sz);

				query.addField("referenceCode");
				query.addField("name");
				query.addField("description");
				query.addField("postedCoordinates");
				query.addField("geocacheCount");
				query.addField("url");
				query.addField("coverImageUrl");
				query.addField("logoImageUrl");
				query.addField("favoritePoints");
				query.addField("sponsor");

				if (!request(ApiMethod.GetGeoTours, "/v1/geotours", query, parser, stats)) {
					break;
				}

				skip += sz;
				hasMore = parser.favoritePoints == skip;
			} while (hasMore);

		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Reads the logs of one locally stored cache, up to request.getMaxLogs(), each with up to 30
	 * images. Returns without any request when the code in request.getCacheCodes() is not in the
	 * database.
	 */
	public void syncCacheLogs(Query request, ImportStats stats, long timestamp) {

		try {

			Geocache entry = Geocache.findByGcCode(db, request.getCacheCodes());
			if (entry == null) {
				return;
			}

			String attributes = entry.getCode(); // Reference
			// code

			String url = String.format("/v1/geocaches/%s/geocachelogs", attributes);

			int sz = Math.min(50, request.getMaxLogs());

			GeocacheDetails parser = new GeocacheDetails();
			parser.cacheType = entry;
			parser.timestamp = timestamp;
			parser.hintCount = request.getMaxLogs();

			int skip = 0; // No skip on first list
			boolean hasMore;
			do {

				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, sz);

				query.addField("referenceCode");
				query.addField("text");
				query.addField("isEncoded");
				query.addField("owner");
				query.addField("geocacheCode");
				query.addField("geocacheLogType");
				query.addField("updatedCoordinates");
				query.addField("loggedDate");

				query.addExpansion("images", 30); // Gallery

				if (!request(ApiMethod.GetGeocacheLogsByCacheCode, url, query, parser, stats)) {
					break;
				}

				skip += sz;
				// Paging stops on a short page or once the offset reaches the log limit; a failed
				// page ends the loop through break.
				hasMore = parser.favoritePoints == skip && parser.favoritePoints < request.getMaxLogs();
			} while (hasMore);
		} catch (DatabaseUnavailableException ex) {

			session.handleError(ex, ApiMethod.GetGeocacheLogsByCacheCode);
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Reads the image gallery of the user whose reference code is request.getLabel(), up to the
	 * status manager's maxImages, in pages of at most 50. Returns false if a page fails.
	 */
	public boolean syncUserGallery(Query request) {

		try {

			String code = request.getLabel(); // Reference
			// code

			String url = String.format("/v1/users/%s/images", code);

			int sz = Math.min(50, app.getStatusManager().maxImages);

			GeocacheDetails parser = new GeocacheDetails();
			parser.location = request;

			int skip = 0; // No skip on first list
			boolean hasMore;

			do {

				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, sz);

				query.addField("description");
				query.addField("url");

				query.addField("thumbnailUrl");
				query.addField("largeUrl");

				query.addField("referenceCode");
				query.addField("createdDate");
				if (!request(ApiMethod.GetUserGallery, url, query, parser, null)) {
					return false;
				}

				skip += sz;
				hasMore = parser.favoritePoints == skip && parser.favoritePoints < app.getStatusManager().maxImages;
			} while (hasMore);

			return session.finishPreviousParse();
		} finally {

			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Reads every page of logs written by the user named in request.getLabel() between the last
	 * run and last update dates, including archived caches, and after each page stores those logs
	 * against their caches through processLogCodes.
	 */
	public void syncUserCacheLogs(Query request, ImportStats stats, long timestamp) {

		try {

			String username = request.getLabel(); // Reference
			// code

			String url = String.format("/v1/users/%s/geocachelogs", username);

			GeocacheDetails parser = new GeocacheDetails();
			parser.location = request;
			parser.timestamp = timestamp;

			int skip = 0; // No skip on first list
			boolean hasMore;

			do {

				int sz = 50;
				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, sz);

				query.setBool("includeArchived", true);

				// afterDate and beforeDate limit the logs to the window between the query's last
				// run and its last update.
				query.setParam("afterDate", formatDate(request.getLastRun()));
				query.setParam("beforeDate", formatDate(request.getLastUpdate()));

				query.addField("referenceCode");
				query.addField("text");
				query.addField("isEncoded");
				query.addField("owner");
				query.addField("geocacheCode");
				query.addField("geocacheLogType");
				query.addField("updatedCoordinates");
				query.addField("loggedDate");

				query.addExpansion("images", 10);

				if (!request(ApiMethod.GetUsersGeocacheLogs, url, query, parser, stats)) {
					return;
				}

				// Each page's logs are stored before the next page is requested, using the codes
				// and logs the parser collected for that page.
				if (!processLogCodes(request, stats, timestamp, parser)) {
					return;
				}

				skip += sz;
				hasMore = parser.favoritePoints == skip;
			} while (hasMore);

			session.finishPreviousParse();
		} catch (Exception ex) {

			// Any exception, from paging or from storing logs, is reported under
			// GetGeocacheLogsByCacheCode.
			session.handleError(ex, ApiMethod.GetGeocacheLogsByCacheCode);
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Reads every page of users who favorited the cache in request.getSource(), asking for
	 * reference code, name and avatar. Only the parse is finished afterwards; pools are not
	 * cleared here.
	 */
	public void syncCacheFavoritedBy(Query request) {

		try {

			Geocache source = request.getSource();
			String cacheCode = source.getCode();

			String url = String.format("/v1/geocaches/%s/favoritedby", cacheCode);

			GeocacheDetails params = new GeocacheDetails();
			params.location = request;

			int skip = 0; // No skip on first list
			boolean hasMore;

			do {

				int sz = 50;
				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, sz);

				query.addField("referenceCode");
				query.addField("username");
				query.addField("avatarUrl");

				if (!request(ApiMethod.GetUsersWhoFavoritedCache, url, query, params, null)) {
					return;
				}

				skip += sz;
				hasMore = params.favoritePoints == skip;
			} while (hasMore);

			session.finishPreviousParse();
		} finally {
			session.finishPreviousParse();
		}
	}

	/**
	 * Waits for the signed-in user's profile and syncs that account's souvenirs. Returns false
	 * when no profile is available, and reports database or missing-code errors under
	 * GetUserSouvenirs.
	 */
	public boolean syncUserSouvenirs() {

		try {

			UserProfile user = app.waitForUserProfile();
			if (user != null) {
				return syncSouvenirs(user.loadAccount(db));
			}
		} catch (DatabaseUnavailableException | ResourceException ex) {

			session.handleError(ex, ApiMethod.GetUserSouvenirs);
		}

		return false;
	}

	/**
	 * POSTs the code of the cache in request.getSource() to the favorites list; the request's
	 * result is not checked, and JSON errors go to handleError.
	 */
	public void addFavorite(Query request) {

		try {

			GeocacheDetails params = new GeocacheDetails();
			params.location = request;

			JSONObject query = new JSONObject();

			Geocache source = request.getSource();
			query.put("referenceCode", source.getCode());

			postRequest(ApiMethod.AddFavoritePointToCache, "/v1/lists/favorites/geocaches", null, query, params);
		} catch (JSONException e) {

			session.handleError(e, ApiMethod.AddFavoritePointToCache);
		} finally {
			session.finishPreviousParse();
		}
	}

	/**
	 * Starts authorization through the client; no local data is touched.
	 */
	public void flushCache() {
		client.startAuthorization();
	}

	/**
	 * Uploads all local drafts in order: geocache logs, then unsynced trackable logs, then
	 * refreshes the trackables of each cache those logs touched and the user's trackables. Any
	 * failure ends the whole run, and nothing runs without the service, which shows progress.
	 */
	public void syncAll(Query request) {

		try {

			MainService service = app.getService();
			if (service == null) {
				return;
			}

			ArrayList<LogEntry> entries = LogEntry.loadDrafts(db, 0, Integer.MAX_VALUE);

			int sz = entries.size();
			int offset = 0;

			for (LogEntry entity : entries) {

				// Progress counts from 1, so the first of 10 drafts shows "1 of 10".
				service.setQueryProgressText(++offset, sz, "cache logs");

				if (!uploadGeocacheLog(request, entity)) {
					return;
				}
			}

			ArrayList<Geocache> entries_tbRefresh = new ArrayList<>();

			ArrayList<TravelbugLog> entries_tb = TravelbugLog.findUnsynced(db, Integer.MAX_VALUE);

			sz = entries_tb.size();
			offset = 0;

			for (TravelbugLog entry : entries_tb) {

				service.setQueryProgressText(++offset, sz, "trk logs");

				Geocache source = Geocache.findByCacheId(db, (int) entry.getCacheId());
				// A trackable log whose cache is not in the database stops the run, leaving it and
				// every later log unsent.
				if (source == null) {
					return;
				}

				if (!uploadTrackableLog(request, entry, source)) {
					return;
				}

				// Each cache is refreshed once, however many trackable logs were posted for it;
				// contains compares with equals.
				if (!entries_tbRefresh.contains(source)) {
					entries_tbRefresh.add(source);
				}
			}

			if (entries_tbRefresh.size() > 0) {

				sz = entries_tbRefresh.size();
				offset = 0;

				for (Geocache entity : entries_tbRefresh) {

					service.setQueryProgressText(offset, sz, "refresh");

					if (!refreshCacheTrackables(entity)) {
						return;
					}
				}

				// After the cache refreshes, the user's own trackable list is read again.
				service.setQueryFooter("UsersTrackables");
				syncUsersTrackables(request);

				session.finishPreviousParse();
			} else {
				session.finishPreviousParse();
			}
		} catch (Exception ex) {

			session.handleError(ex, ApiMethod.CreateGeocacheLog);
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * POSTs every user-coded local waypoint as a new user waypoint for its cache, skipping
	 * waypoints whose cache is not stored locally. Returns false at the first failed POST or on a
	 * JSON or database error, and true after finishing the parse otherwise.
	 */
	public boolean syncUserWaypoints() {

		try {

			try {

				ArrayList<Waypoint> availableDrafts = Waypoint.listUserCodes(db, 0, Integer.MAX_VALUE);

				for (Waypoint draft : availableDrafts) {

					Geocache source = Geocache.findById(db, draft.getCacheId());
					if (source == null) {
						continue;
					}

					GeocacheQuery query = GeocacheQuery.create();
					query.addField("referencecode");

					// Each waypoint gets its own CreateUserWaypoint query carrying the waypoint
					// and its cache, passed to the parser with the response.
					Query params = new Query(QueryType.CreateUserWaypoint);
					params.setSorter(draft);
					params.setSource(source);

					GeocacheDetails parser = new GeocacheDetails();
					parser.location = params;

					JSONObject object = new JSONObject();
					object.put("description", draft.toExportLine());
					object.put("isCorrectedCoordinates", draft.isCorrection());

					object.put("geocacheCode", params.getSource().getCode());

					JSONObject coords = new JSONObject();
					coords.put("latitude", GeoUtils.latitudeOf(draft.getCoordinates()) / 1e6d);
					coords.put("longitude", GeoUtils.longitudeOf(draft.getCoordinates()) / 1e6d);

					object.put("coordinates", coords);

					if (!postRequest(ApiMethod.CreateUserWaypoint, "/v1/userwaypoints", query, object, parser)) {
						return false;
					}
				}

				return session.finishPreviousParse();
			} catch (JSONException | DatabaseUnavailableException ex) {

				session.handleError(ex, ApiMethod.CreateUserWaypoint);
			}
		} finally {
			session.finishPreviousParse();
		}

		return false;
	}

	/**
	 * Sends a DELETE for the cache's note; the response is not checked.
	 */
	public void deleteCacheNote(Geocache entry) {

		try {

			String code = entry.getCode(); // Reference
			// code

			String url = String.format("/v1/geocaches/%s/notes", code);
			sendNoResult(ApiMethod.DeleteCacheNote, url, null, null, new GeocacheDetails());
		} finally {
			session.finishPreviousParse();
		}
	}

	/**
	 * Sends a DELETE for the waypoint in request.getSorter(), by its code; the response is not
	 * checked.
	 */
	public void deleteUserWaypoint(Query request) {

		try {

			Waypoint sorter = request.getSorter();
			String code = sorter.getCode();

			String url = String.format("/v1/userwaypoints/%s", code);
			sendNoResult(ApiMethod.DeleteUserWaypoint, url, null, null, new GeocacheDetails());
		} finally {
			session.finishPreviousParse();
		}
	}

	/**
	 * Passes the authorization code, state and code verifier to the client's token exchange and
	 * returns its result.
	 */
	public boolean authenticate(String code, String state, String codeVerifier) {

		return this.client.exchangeCode(code, state, codeVerifier);
	}

	/**
	 * Single unpaged GET of attribute types; the result is the request's own outcome.
	 */
	public boolean syncAttributeTypes() {

		try {

			GeocacheDetails xml = new GeocacheDetails();
			return request(ApiMethod.GetAttributeTypes, "/v1/attributes", null, xml, null);
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}

	/**
	 * Reads every page of the signed-in user's lists with types "bm", the same endpoint the list
	 * read above uses with "pq". Returns false if a page fails.
	 */
	public boolean syncBookmarkLists() {

		try {

			GeocacheDetails parser = new GeocacheDetails();

			int skip = 0; // No skip on first list
			boolean hasMore;

			do {

				int sz = 50;
				GeocacheQuery query = GeocacheQuery.create();
				query.setPaging(skip, sz);

				query.setParam("types", "bm");

				query.addField("referenceCode");
				query.addField("name");
				query.addField("description");
				query.addField("isShared");
				query.addField("isPublic");

				if (!request(ApiMethod.GetBookmarkListsForUser, "/v1/users/me/lists", query, parser, null)) {
					return false;
				}

				skip += sz;
				hasMore = parser.favoritePoints == skip;
			} while (hasMore);

			return session.finishPreviousParse();
		} finally {
			session.finishPreviousParse();
			session.clearPools();
		}
	}
}
