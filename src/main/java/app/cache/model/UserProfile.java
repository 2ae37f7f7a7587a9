/*
 * Holds one user's cached profile, maps it to and from the userprofile, userprofilefound and
 * upsouvenir tables, and renders it as HTML pages. The finder methods go through queryProfiles,
 * which builds a full object for each row, including per-type found and hidden counts, linked
 * souvenirs and gallery images. Setters compare the old and new value and raise the dirty flag,
 * and save clears that flag once its transaction is marked successful. buildProfileHtml fills
 * raw-resource templates with positional String.format arguments, and buildGalleryHtml pages
 * through the images ten at a time using galleryOffset. Compiled statements and templates are held
 * in static fields, so every instance shares them.
 */
package app.cache.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.BbCodeFormatter;
import app.cache.util.DateUtils;
import app.cache.util.DebugLog;
import app.cache.util.FileUtil;
import app.cache.util.HtmlEditor;
import app.cache.util.ImageCache;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * All instances share the static statements and templates. Each one is created the first time it
 * is needed and then reused, so a statement stays compiled against whichever DatabaseWrapper first
 * reached that code path.
 */
public class UserProfile
{
	/**
	 * Records the night-mode state that retrievingTemplate was styled for, so renderTemplate can
	 * tell when it must rebuild the template.
	 */
	private static boolean			lastDarkTheme;
	private static String      retrievingTemplate;


	private int                      userProfileId;
	private int                      userId;
	private String                   username         = "";
	private String                   memberType       = "";
	private int                      foundCount;
	private int                      hiddenCount;
	/**
	 * Each map holds one count per cache type. A put for a type that is already present replaces
	 * the old count rather than adding to it.
	 */
	private final HashMap<CacheType, Integer>      foundCounts      = new HashMap<CacheType, Integer>();
	private final HashMap<CacheType, Integer>      hiddenCounts     = new HashMap<CacheType, Integer>();
	private String                   accessToken      = "";
	/**
	 * Zero means no value. save writes it as SQL NULL, and queryProfiles leaves the default 0 in
	 * place when it reads NULL back, so the round trip stays consistent.
	 */
	private long                     refreshBefore    = 0;
	private String                   refreshToken     = "";
	private long                     dateUpdated      = 0;
	private int                      cachesLeft       = 0;
	private int                      currentCacheCount= 0;
	private int                      maxCacheCount    = 0;
	private long                     cacheLimitDate   = 0;
	private int                      pointsAvailable  = 0;
	private int                      totalPoints      = 0;
	private int                      pointsUntilNextLevel;
	private String                   forumTitle                = "";
	private String                   location         = "";
	private long                     memberSince      = 0;
	private String                   occupation       = "";
	private String                   profileText      = "";
	private int                      liteCallsRemaining;
	private int                      fullCallsRemaining;
	private long                     liteCallsUntil;
	private long                     fullCallsUntil;

	private User                     account;
	private ProfilePhoto             statistics;
	private boolean                  dirty;
	private final ArrayList<CacheStats>            logs             = new ArrayList<CacheStats>();
	private final ArrayList<Souvenir>              souvenirs        = new ArrayList<Souvenir>();
	/**
	 * Null means the gallery has not been loaded yet. getGeocaches and addGeocache create the list
	 * on demand, and reset sets it back to null.
	 */
	private ArrayList<GalleryImage>               geocaches = null;
	/**
	 * Compiled lazily inside save and saveSouvenirs, then rebound and cleared on every use instead
	 * of being recompiled.
	 */
	private static SQLiteStatement   insertProfileStatement;
	private static SQLiteStatement   insertFoundStatement;
	private static SQLiteStatement   updateProfileStatement;
	private static SQLiteStatement   insertSouvenirStatement;
	private long lastSynced;
	private boolean hasProfilePhoto;
	private boolean hasProfileText;
	private boolean     hasFoundCaches;
	private boolean     hasHiddenCaches;
	private boolean     hasCurrentTrackables;
	private boolean hasArchivedTrackables;
	private boolean hasSouvenirs;
	private boolean hasImages;
	/**
	 * Templates are read from raw resources on first use and kept for the rest of the process.
	 * Only retrievingTemplate is rebuilt when the theme changes.
	 */
	private static String     profileTemplate;
	private static String     foundTypesTemplate;
	private static String     hiddenTypesTemplate;
	private static String     currentTrackablesTemplate;
	private static String     archivedTrackablesTemplate;
	private static String     souvenirTemplate;
	private static String     cacheImageTemplate;
	private static String     galleryMoreTemplate;
	/**
	 * Paging state for buildGalleryHtml. galleryOffset is the index of the next image to render,
	 * and moreImagesCount numbers the "more" anchors so that each one is unique.
	 */
	private int               moreImagesCount;
	private int               galleryOffset;
	private static String     cacheLimitsTemplate;

	/**
	 * Starts from the same empty state that reset produces. userProfileId keeps its default of 0
	 * because reset never touches it.
	 */
	public UserProfile() {reset();}
	/**
	 * Profile texts too long for the database are stored in this directory, in a file named after
	 * userProfileId.
	 */
	private String profileTextDirectory()
	{
		return MainApplication.storageDir+"data"+File.separator+"profiletext"+File.separator;
	}
	/**
	 * Uses an OR-assignment, so an unchanged value never clears a dirty flag that is already set.
	 */
	private void trackIntChange(final int value1, final int value2) {dirty |= (value1 != value2);}
	/**
	 * Builds a query on userprofile, appending the optional where clause, order and limit, and
	 * binds args to the placeholders in the where clause. For every row it also runs two further
	 * queries and loads the gallery, so the cost grows with the number of rows returned. A max of
	 * zero or less means no limit.
	 */
	private static ArrayList<UserProfile> queryProfiles(final DatabaseWrapper db, final String whereClause, final String orderBy, final String[] args, final int max) {
		String sql = "select userprofile_id, user_id, username, accesstoken, refreshbefore, refreshtoken, " +
				"date_updated, membertype, cachesleft, currentcachecount, maxcachecount, date_cachelimit, pointsavailable, totalpoints, " +
				"totaluntilnextpoint, forumtitle, location, membersince, occupation, profiletext, " +
				"liteCallsRemaining, fullCallsRemaining, liteCallsUntil, fullCallsUntil " +
				"from userprofile";
		if (whereClause != null) { sql = sql + " where "+whereClause; }
		if (orderBy != null) { sql = sql + " order by "+orderBy; }
		if (max > 0) { sql = sql + " limit " + max; }
		final Cursor ip = db.rawQuery(sql, args);
		final ArrayList<UserProfile> out = new ArrayList<UserProfile >();
		out.ensureCapacity(ip.getCount());
		while (ip.moveToNext())
		{
			final UserProfile acc = new UserProfile();
			acc.userProfileId = ip.getInt(0);
			acc.userId       = ip.getInt(1);
			// A NULL column leaves the constructor default in place, an empty string or 0, rather
			// than null.
			if (!ip.isNull(2)) acc.username      = ip.getString(2);
			if (!ip.isNull(3)) acc.accessToken   = ip.getString(3);
			if (!ip.isNull(4)) acc.refreshBefore = ip.getLong(4);
			if (!ip.isNull(5)) acc.refreshToken   = ip.getString(5);
			if (!ip.isNull(6)) acc.dateUpdated   = ip.getLong(6);
			if (!ip.isNull(7)) acc.memberType    = ip.getString(7);
			acc.cachesLeft = ip.isNull(8) ? 0 : ip.getInt(8);
			acc.currentCacheCount = ip.isNull(9) ? 0 : ip.getInt(9);
			acc.maxCacheCount = ip.isNull(10) ? 0 : ip.getInt(10);
			if (!ip.isNull(11)) acc.cacheLimitDate   = ip.getLong(11);
			if (!ip.isNull(12)) acc.pointsAvailable   = ip.getInt(12);
			if (!ip.isNull(13)) acc.totalPoints   = ip.getInt(13);
			if (!ip.isNull(14)) acc.pointsUntilNextLevel   = ip.getInt(14);
			if (!ip.isNull(15)) acc.forumTitle   = ip.getString(15);
			if (!ip.isNull(16)) acc.location   = ip.getString(16);
			if (!ip.isNull(17)) acc.memberSince   = ip.getLong(17);
			if (!ip.isNull(18)) acc.occupation   = ip.getString(18);
			// A NULL profiletext column means save moved the text to a file. readFileIfExists is
			// used so that a profile with no stored text and no file still loads.
			if (!ip.isNull(19)) acc.profileText   = ip.getString(19);
			else
			{
				// long profile texts are kept in a file instead of the database
				acc.profileText   = FileUtil.readFileIfExists(acc.profileTextDirectory()+acc.userProfileId);
			}
			acc.liteCallsRemaining = ip.getInt(20);
			acc.fullCallsRemaining = ip.getInt(21);
			acc.liteCallsUntil = ip.getLong(22);
			acc.fullCallsUntil = ip.getLong(23);
			// Each row is either a found count (found > 0) or a hidden count. The totals are
			// summed over types. For example, rows (1, A, 3), (1, B, 2) and (0, A, 1) give
			// foundCount 5 and hiddenCount 1. Because addFoundCount and addHiddenCount set dirty,
			// a profile loaded with any such row starts out dirty.
			final Cursor foundCursor = db.rawQuery("select found, type, count from userprofilefound where userprofile_id=?", new String[]{String.valueOf(acc.userProfileId)});
			while (foundCursor.moveToNext())
			{
				final CacheType type = CacheType.fromCode(foundCursor.getInt(1));
				final int count = foundCursor.getInt(2);
				if (foundCursor.getInt(0) > 0)
				{
					acc.foundCount += count;
					acc.addFoundCount(type, count);
				}
				else
				{
					acc.hiddenCount += count;
					acc.addHiddenCount(type, count);
				}
			}
			foundCursor.close();
			final Cursor souvenirCursor = db.rawQuery("select souvenir_id, datediscovered, howfound from upsouvenir where userprofile_id=?", new String[]{String.valueOf(acc.userProfileId)});
			while (souvenirCursor.moveToNext())
			{
				// A link row whose souvenir can no longer be found is skipped. The per-user
				// discovery date and method are copied onto the shared Souvenir object.
				final Souvenir souvenir = Souvenir.findById(db, souvenirCursor.getInt(0));
				if (souvenir != null)
				{
					if (!souvenirCursor.isNull(1)) souvenir.dateDiscovered = souvenirCursor.getLong(1);
					if (!souvenirCursor.isNull(2)) souvenir.howFound = souvenirCursor.getInt(2);
					acc.souvenirs.add(souvenir);
				}
			}
			souvenirCursor.close();
			// The gallery is loaded here with no limit, so a later getGeocaches call on this
			// object returns this list and ignores its own limit.
			acc.geocaches = GalleryImage.loadList(db, acc.userProfileId, Integer.MAX_VALUE);

			out.add(acc);
		}
		ip.close();
		return out;
	}
	/**
	 * The long version of trackIntChange: it raises dirty when the two values differ.
	 */
	private void trackLongChange(final long value1, final long value2) {dirty |= (value1 != value2);}
	/**
	 * Queries with a limit of 1 and returns null when there is no matching row.
	 */
	public static UserProfile findByUserId(final DatabaseWrapper db, final int userId)
	{
		final ArrayList<UserProfile> v = queryProfiles(db, "user_id = ?", null, new String[]{String.valueOf(userId)}, 1);
		if (v.size() > 0) { return v.get(0);  }
		return null;
	}
	/**
	 * Resolves the name to a User first and then looks up the profile by that user's id. It
	 * returns null if either step finds nothing.
	 */
	public static UserProfile findByUsername(final DatabaseWrapper db, final String username)
	{
		final User a = User.getUserByName(db, username);
		if (a != null) { return findByUserId(db, a.getId()); }
		return null;
	}
	/**
	 * A null-aware inequality test. For example, null against "" counts as a change, "x" against
	 * "x" does not, and null against null does not.
	 */
	private void trackStringChange(final String value1, final String value2) {dirty |= ((value1 == null && value2 != null) || (value1 != null && value2 == null) || (value1 != null && !value1.equals(value2)));}
	public static UserProfile findByProfileId(final DatabaseWrapper db, final int profileId)
	{
		final ArrayList<UserProfile> v = queryProfiles(db, "userprofile_id = ?", null, new String[]{String.valueOf(profileId)}, 1);
		if (v.size() > 0) { return v.get(0);  }
		return null;
	}
	/**
	 * Passes null through unchanged, which String.format later prints as the text "null".
	 */
	private static String htmlText(final String text)
	{
		return (text == null) ? null : TextUtils.htmlEncode(text);
	}
	/**
	 * Removes carriage returns, newlines and tabs, so that template formatting whitespace does not
	 * appear in the HTML that is built by repeating the template.
	 */
	private String readRawResource(final Context context, final int resourceId) throws IOException
	{
		String data = FileUtil.readRawResource(context, resourceId);
		data = data.replaceAll("[\\r\\n\\t]", "");
		return data;
	}
	/**
	 * Fills the shared status-page template with the body HTML, an icon URL and a localized label,
	 * in that order. Any failure is returned as the page text instead of being thrown.
	 */
	private static String renderTemplate(final Context context, final String bodyHtml, final String iconUrl, final int stringId)
	{
		try
		{
			final boolean nightMode = ThemeUtils.isNightMode(context);
			// The template is rebuilt when it is missing or when the night-mode state has changed
			// since it was last styled. Each HTML percent entity is turned into a %s format
			// specifier before the styles are injected.
			if ((retrievingTemplate == null) || (nightMode != lastDarkTheme))
			{
				lastDarkTheme = nightMode;
				retrievingTemplate = HtmlEditor.readRaw(context, R.raw.details_userprofile_retrieving);
				retrievingTemplate = retrievingTemplate.replace("&#37;", "%s");
				retrievingTemplate = ThemeUtils.injectStyles(context, retrievingTemplate);
			}
			return String.format(retrievingTemplate, bodyHtml, iconUrl, context.getString(stringId));
		}
		catch (final Throwable tr)
		{
			return tr.toString();
		}
	}
	public static String notFoundPage(final Context context, final String bodyHtml)
	{
		return renderTemplate(context, bodyHtml, "file:///android_asset/icon_error.png", R.string.label_userprofile_notfound);
	}
	public static String offlinePage(final Context context, final String bodyHtml)
	{
		return renderTemplate(context, bodyHtml, "file:///android_asset/icon_offline.png", R.string.label_userprofile_offline);
	}
	public static String retrievingPage(final Context context, final String bodyHtml)
	{
		return renderTemplate(context, bodyHtml, "file:///android_asset/icon_wait.gif", R.string.label_userprofile_retrieving);
	}
	/**
	 * Shows only the remaining count when no lite-call reset time is set or that time has already
	 * passed. Otherwise it also shows the reset time.
	 */
	public String cacheLimitsLightText(final Context context)
	{
		if ((liteCallsUntil == 0) || (liteCallsUntil < System.currentTimeMillis()))
		{
			return String.format(context.getString(R.string.label_userprofile_cachelimits_light), liteCallsRemaining);
		}
		return String.format(context.getString(R.string.label_userprofile_cachelimits_light_until), liteCallsRemaining, DateUtils.formatDateTime(liteCallsUntil));
	}
	public void setTotalPoints(final int totalPoints)
	{
		trackIntChange(this.totalPoints, totalPoints);
		this.totalPoints = totalPoints;
	}
	public int getLiteCallsRemaining()
	{
		return liteCallsRemaining;
	}
	public void setPointsUntilNextLevel(final int pointsUntilNextLevel)
	{
		trackIntChange(this.pointsUntilNextLevel, pointsUntilNextLevel);
		this.pointsUntilNextLevel = pointsUntilNextLevel;
	}
	public long getLiteCallsUntil()
	{
		return liteCallsUntil;
	}
	public void setUserId(final int value)
	{
		trackIntChange(userId, value);
		userId = value;
	}

	public ArrayList<CacheStats> getLogs()
	{
		return logs;
	}
	public void setAccount(final User account)
	{
		this.account = account;
	}
	public int getPointsAvailable()
	{
		return pointsAvailable;
	}
	/**
	 * Loads the photo lazily. If no photo exists, the field stays null and the database is queried
	 * again on the next call.
	 */
	public ProfilePhoto getStatistics(final DatabaseWrapper poconn)
	{
		if (statistics == null)
		{
			statistics = ProfilePhoto.getForUser(poconn, userId);
		}
		return statistics;
	}

	public String getProfileText()
	{
		return profileText;
	}

	public long getRefreshBefore()
	{
		return refreshBefore;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}
	public ArrayList<Souvenir> getSouvenirs()
	{
		return souvenirs;
	}
	public int getTotalPoints()
	{
		return totalPoints;
	}
	public long getDateUpdated()
	{
		return dateUpdated;
	}
	/**
	 * Renders at most ten images, starting at galleryOffset. For 25 images and an offset of 0, the
	 * first call renders images 0 to 9, appends a "more1" link on the eleventh pass and stops with
	 * the offset at 10. The next call renders 10 to 19 with "more2", and the third renders 20 to
	 * 24 with no link. The caller must reset galleryOffset before the first page.
	 */
	public String buildGalleryHtml(final Context context, final MainApplication w, final DatabaseWrapper poconn, final boolean checkProfile)
			throws IOException
	{
		final ArrayList<GalleryImage> geocaches = getGeocaches(poconn, Integer.MAX_VALUE);
		final StringBuilder galleryHtml = new StringBuilder();
		if (geocaches.size() > 0)
		{
			if (cacheImageTemplate == null)
			{
				cacheImageTemplate = readRawResource(w, R.raw.details_cache_image);
			}
			int count = 0;
			while (galleryOffset < geocaches.size())
			{
				final GalleryImage photo = geocaches.get(galleryOffset);
				// Images whose file has not been downloaded yet are shown with a waiting icon
				// instead of their URI.
				final boolean downloaded = photo.hasPrimaryFile();
				count++;
				// The eleventh pass renders no image and leaves galleryOffset pointing at it, so
				// the next call starts with that image.
				if (count > 10)
				{
					if (galleryMoreTemplate == null)
					{
						galleryMoreTemplate = readRawResource(w, R.raw.details_userprofile_gallery_more);
					}
					moreImagesCount++;
					galleryHtml.append(String.format(galleryMoreTemplate, getMoreImagesAnchor(), context.getString(R.string.label_userprofile_images_more)));
					break;
				}
				final long timeImg = photo.getCreatedDate();
				String dateText;
				String imgUrl = photo.getUri(w, checkProfile);
				final String fname = photo.getName();
				// A created date of 0 means the date is unknown. The empty text then hides the
				// date element through the style argument below.
				if (timeImg == 0)
				{
					dateText = "";
				}
				else
				{
					dateText = DateUtils.formatDate(DateUtils.toLocalTime(timeImg));
				}
				String description = photo.getDescription();
				description = BbCodeFormatter.escapeQuotes(description);
				// The arguments are positional and must match the order of the placeholders in the
				// details_cache_image template.
				galleryHtml.append(String.format(cacheImageTemplate,
						photo.getLogImageId(),
						downloaded ? imgUrl : "file:///android_asset/icon_wait_trans.gif",
						ImageCache.hashKey(fname),
						dateText.length() > 0 ? "" : "style=\"display:none;\"",
						dateText,
						((description != null) && (description.length() > 0)) ? "" : "style=\"display:none;\"",
						description));
				galleryOffset++;
			}

		}
		return galleryHtml.toString();
	}
	/**
	 * Uses the current counter, which buildGalleryHtml has already incremented before it formats
	 * the link.
	 */
	public String getMoreImagesAnchor()
	{
		return "more"+moreImagesCount;
	}
	public int getUserIdValue() {return userId;}
	/**
	 * Loads the User on first call and caches it, then copies the account name into username,
	 * which raises dirty if the name differs. If no account is found, it returns null and leaves
	 * username unchanged.
	 */
	public User loadAccount(final DatabaseWrapper poconn)
	{
		if (account == null)
		{
			account = User.getUserById(poconn, userId);
		}
		if (account != null)
		{
			final String usernameNew = account.getName();
			trackStringChange(username, usernameNew);
			username = usernameNew;
		}
		return account;
	}
	public String getUsername()
	{
		return username;
	}
	public int getUserProfileId()
	{
		return userProfileId;
	}
	/**
	 * True when any of the four call-limit fields is positive. Profiles with all zeros have no
	 * call-limit section in the page.
	 */
	public boolean hasCacheLimits()
	{
		return (liteCallsRemaining > 0) || (liteCallsUntil > 0) || (fullCallsRemaining > 0) || (fullCallsUntil > 0);
	}
	public boolean hasCurrentTrackablesFlag()
	{
		return hasCurrentTrackables;
	}
	public boolean hasFoundCachesFlag()
	{
		return hasFoundCaches;
	}
	public boolean hasHiddenCachesFlag()
	{
		return hasHiddenCaches;
	}
	public boolean hasArchivedTrackablesFlag()
	{
		return hasArchivedTrackables;
	}
	public boolean hasProfilePhotoFlag()
	{
		return hasProfilePhoto;
	}
	public boolean hasProfileTextFlag()
	{
		return hasProfileText;
	}
	/**
	 * Replaces the count for the type and marks the profile dirty. The foundCount total is not
	 * updated here.
	 */
	public void addFoundCount(final CacheType type, final int count)
	{
		dirty = true;
		foundCounts.put(type, Integer.valueOf(count));
	}
	public boolean hasSouvenirsFlag()
	{
		return hasSouvenirs;
	}
	public void addHiddenCount(final CacheType type, final int count)
	{
		dirty = true;
		hiddenCounts.put(type, Integer.valueOf(count));
	}
	public boolean hasImagesFlag()
	{
		return hasImages;
	}
	/**
	 * Images without a URL are ignored. Duplicates, judged by equals through a linear scan, are
	 * added only once.
	 */
	public void addGeocache(final GalleryImage g)
	{
		if (g.url == null) { return; }
		if (geocaches == null) { geocaches = new ArrayList<GalleryImage>(); }
		for (final GalleryImage gi: geocaches)
		{
			if (gi.equals(g)) { return; }
		}
		geocaches.add(g);
	}
	/**
	 * An exact, case-sensitive comparison.
	 */
	public boolean isBasicMembership()
	{
		return memberType.equals("Basic");
	}
	public void addLog(final CacheStats log)
	{
		logs.add(log);
	}
	public boolean isDirty()
	{
		return dirty;
	}
	/**
	 * Saves each souvenir, then adds a link row only when none exists yet for this profile and
	 * souvenir. Only newly linked souvenirs are appended to the in-memory list. All of this runs
	 * in one transaction, so an exception rolls back every link added in this call.
	 */
	public void saveSouvenirs(final DatabaseWrapper ddb, final ArrayList<Souvenir> lastSouvenirs)
	{
		try
		{
			ddb.beginTransaction();
			for (final Souvenir s: lastSouvenirs)
			{
				s.save(ddb);
				final Cursor lookup = ddb.rawQuery("select upsouvenir_id from upsouvenir where userprofile_id=? and souvenir_id=?", new String[]{String.valueOf(userProfileId), String.valueOf(s.getSouvenirId())});
				if (!lookup.moveToFirst())
				{
					if (insertSouvenirStatement == null)
					{
						insertSouvenirStatement = ddb.compileStatement("insert into upsouvenir (userprofile_id, souvenir_id, datediscovered, howfound) values(?,?,?, ?)");
					}
					insertSouvenirStatement.bindLong(1, userProfileId);
					insertSouvenirStatement.bindLong(2, s.getSouvenirId());
					insertSouvenirStatement.bindLong(3, s.dateDiscovered);
					insertSouvenirStatement.bindLong(4, s.howFound);
					insertSouvenirStatement.executeInsert();
					insertSouvenirStatement.clearBindings();
					souvenirs.add(s);
				}
				lookup.close();
			}
			ddb.setTransactionSuccessful();
		}
		finally
		{
			ddb.endTransaction();
		}
	}
	/**
	 * A userId of 0 is the reset default, which means no user has been assigned yet.
	 */
	public boolean isUnidentified()
	{
		return userId == 0;
	}
	/**
	 * Returns false when no call limits are recorded at all. Otherwise it returns true if calls
	 * remain or no reset time is set, and if not, only once the reset time has passed. For
	 * example, 0 remaining with a reset time one hour ahead gives false.
	 */
	public boolean hasFullCallsLeft()
	{
		if (!hasCacheLimits()) { return false; }
		if ((fullCallsRemaining > 0) || (fullCallsUntil == 0))
		{
			return true;
		}
		return System.currentTimeMillis() > fullCallsUntil;
	}
	/**
	 * Matches by the first letter of the member type only.
	 */
	public boolean isPremiumMember()
	{
		return memberType.startsWith("P") || memberType.startsWith("C");
	}
	/**
	 * Uses the same rules as hasFullCallsLeft, applied to the lite-call fields.
	 */
	public boolean hasLiteCallsLeft()
	{
		if (!hasCacheLimits()) { return false; }
		if ((liteCallsRemaining > 0) || (liteCallsUntil == 0))
		{
			return true;
		}
		return System.currentTimeMillis() > liteCallsUntil;
	}
	/**
	 * SneakyThrows lets checked exceptions from the file writes escape without a throws clause.
	 * The whole save runs in one transaction and returns true only when a new userprofile row was
	 * inserted.
	 */
	@SneakyThrows
	public synchronized boolean save(final DatabaseWrapper ddb)
	{
		boolean inserting = false;
		ddb.beginTransaction();
		try
		{
			// Checks whether a row already exists for the current id, which decides between update
			// and insert. A fresh object has id 0, which normally matches no row.
			final Cursor lookup = ddb.rawQuery("select userprofile_id from userprofile where userprofile_id=?", new String[]{String.valueOf(userProfileId)});
			boolean exists = false;
			if (lookup.moveToFirst())
			{
				userProfileId = lookup.getInt(0);
				exists = true;
			}
			lookup.close();
			// texts longer than 65535 chars are written to a file and stored as null
			final boolean saveText = (profileText != null) && (profileText.length() > 65535);
			if (exists)
			{
				// Only the update path stamps dateUpdated. An insert stores whatever value is
				// already in the field.
				dateUpdated = System.currentTimeMillis();
				if (updateProfileStatement == null)
				{
					updateProfileStatement = ddb.compileStatement("update userprofile set " +
							"user_id=?, username=?, accesstoken=?, refreshbefore=?, " +
							"refreshtoken=?, date_updated=?, membertype=?, cachesleft=?, " +
							"currentcachecount=?, maxcachecount=?,date_cachelimit=?, pointsavailable=?, " +
							"totalpoints=?,totaluntilnextpoint=?,forumtitle=?,location=?," +
							"membersince=?,occupation=?,profiletext=?, liteCallsRemaining=?, " +
							"fullCallsRemaining=?, liteCallsUntil=?, fullCallsUntil=? " +
							"where userprofile_id=?");
				}
				updateProfileStatement.bindLong(1, userId);
				if (username == null)
				{
					updateProfileStatement.bindNull(2);
				}
				else
				{
					updateProfileStatement.bindString(2, username);
				}
				if (accessToken == null)
				{
					updateProfileStatement.bindNull(3);
				}
				else
				{
					updateProfileStatement.bindString(3, accessToken);
				}
				if (refreshBefore == 0)
				{
					updateProfileStatement.bindNull(4);
				}
				else
				{
					updateProfileStatement.bindLong(4, refreshBefore);
				}
				if (refreshToken == null)
				{
					updateProfileStatement.bindNull(5);
				}
				else
				{
					updateProfileStatement.bindString(5, refreshToken);
				}
				updateProfileStatement.bindLong(6, dateUpdated);
				updateProfileStatement.bindString(7, memberType);
				updateProfileStatement.bindLong(8, cachesLeft);
				updateProfileStatement.bindLong(9, currentCacheCount);
				updateProfileStatement.bindLong(10, maxCacheCount);
				updateProfileStatement.bindLong(11, cacheLimitDate);
				updateProfileStatement.bindLong(12, pointsAvailable);
				updateProfileStatement.bindLong(13, totalPoints);
				updateProfileStatement.bindLong(14, pointsUntilNextLevel);
				if (forumTitle == null)
				{
					updateProfileStatement.bindNull(15);
				}
				else
				{
					updateProfileStatement.bindString(15, forumTitle);
				}
				if (location == null)
				{
					updateProfileStatement.bindNull(16);
				}
				else
				{
					updateProfileStatement.bindString(16, location);
				}
				updateProfileStatement.bindLong(17, memberSince);
				if (occupation == null)
				{
					updateProfileStatement.bindNull(18);
				}
				else
				{
					updateProfileStatement.bindString(18, occupation);
				}
				if ((profileText == null) || saveText)
				{
					updateProfileStatement.bindNull(19);
				}
				else
				{
					updateProfileStatement.bindString(19, profileText);
				}
				updateProfileStatement.bindLong(20, liteCallsRemaining);
				updateProfileStatement.bindLong(21, fullCallsRemaining);
				updateProfileStatement.bindLong(22, liteCallsUntil);
				updateProfileStatement.bindLong(23, fullCallsUntil);
				updateProfileStatement.bindLong(24, userProfileId);
				updateProfileStatement.execute();
				updateProfileStatement.clearBindings();
				// Removes all found and hidden rows for this profile. They are rewritten from the
				// maps below, so the maps are the only source of truth after a save.
				ddb.delete("userprofilefound", "userprofile_id=?", new String[]{Integer.toString(userProfileId)});
			}
			else
			{
				if (insertProfileStatement == null)
				{
					insertProfileStatement = ddb.compileStatement("insert into userprofile (user_id, username, accesstoken, refreshbefore, refreshtoken, " +
							"date_updated, membertype, cachesleft, currentcachecount, maxcachecount, " +
							"date_cachelimit, pointsavailable, totalpoints,totaluntilnextpoint,forumtitle," +
							"location,membersince,occupation,profiletext," +
							"liteCallsRemaining, fullCallsRemaining, liteCallsUntil, fullCallsUntil) " +
							"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				}
				insertProfileStatement.bindLong(1, userId);
				if (username == null)
				{
					insertProfileStatement.bindNull(2);
				}
				else
				{
					insertProfileStatement.bindString(2, username);
				}
				if (accessToken == null)
				{
					insertProfileStatement.bindNull(3);
				}
				else
				{
					insertProfileStatement.bindString(3, accessToken);
				}
				if (refreshBefore == 0)
				{
					insertProfileStatement.bindNull(4);
				}
				else
				{
					insertProfileStatement.bindLong(4, refreshBefore);
				}
				if (refreshToken == null)
				{
					insertProfileStatement.bindNull(5);
				}
				else
				{
					insertProfileStatement.bindString(5, refreshToken);
				}
				insertProfileStatement.bindLong(6, dateUpdated);
				insertProfileStatement.bindString(7, memberType);
				insertProfileStatement.bindLong(8, cachesLeft);
				insertProfileStatement.bindLong(9, currentCacheCount);
				insertProfileStatement.bindLong(10, maxCacheCount);
				insertProfileStatement.bindLong(11, cacheLimitDate);
				insertProfileStatement.bindLong(12, pointsAvailable);
				insertProfileStatement.bindLong(13, totalPoints);
				insertProfileStatement.bindLong(14, pointsUntilNextLevel);
				if (forumTitle == null)
				{
					insertProfileStatement.bindNull(15);
				}
				else
				{
					insertProfileStatement.bindString(15, forumTitle);
				}
				if (location == null)
				{
					insertProfileStatement.bindNull(16);
				}
				else
				{
					insertProfileStatement.bindString(16, location);
				}
				insertProfileStatement.bindLong(17, memberSince);
				if (occupation == null)
				{
					insertProfileStatement.bindNull(18);
				}
				else
				{
					insertProfileStatement.bindString(18, occupation);
				}
				if ((profileText == null) || saveText)
				{
					insertProfileStatement.bindNull(19);
				}
				else
				{
					insertProfileStatement.bindString(19, profileText);
				}
				insertProfileStatement.bindLong(20, liteCallsRemaining);
				insertProfileStatement.bindLong(21, fullCallsRemaining);
				insertProfileStatement.bindLong(22, liteCallsUntil);
				insertProfileStatement.bindLong(23, fullCallsUntil);
				// The new row id becomes userProfileId. executeInsert returns -1 on failure, which
				// aborts the save and rolls back the transaction.
				userProfileId = (int) insertProfileStatement.executeInsert();
				insertProfileStatement.clearBindings();
				if (userProfileId == -1)
				{
					throw new DatabaseUnavailableException("insert userprofile failed");
				}
				inserting = true;
			}
			// Runs after the id is known, because the file is named after userProfileId. The
			// column was bound as NULL above, so queryProfiles will read this file back.
			if (saveText)
			{
				final String dir = profileTextDirectory();
				FileUtil.makeDirsWithNoMedia(dir);
				FileUtil.writeText(profileText, dir+userProfileId);
			}
			// The found flag is written as 1 or 0, matching the "> 0" test in queryProfiles.
			if (insertFoundStatement == null)
			{
				insertFoundStatement = ddb.compileStatement("insert into userprofilefound (userprofile_id, found, type, count) values(?,?,?,?)");
			}
			for (final CacheType type: foundCounts.keySet())
			{
				insertFoundStatement.bindLong(1, userProfileId);
				insertFoundStatement.bindLong(2, 1);
				insertFoundStatement.bindLong(3, type.getCode());
				insertFoundStatement.bindLong(4, foundCounts.get(type).intValue());
				insertFoundStatement.executeInsert();
				insertFoundStatement.clearBindings();
			}
			for (final CacheType type: hiddenCounts.keySet())
			{
				insertFoundStatement.bindLong(1, userProfileId);
				insertFoundStatement.bindLong(2, 0);
				insertFoundStatement.bindLong(3, type.getCode());
				insertFoundStatement.bindLong(4, hiddenCounts.get(type).intValue());
				insertFoundStatement.executeInsert();
				insertFoundStatement.clearBindings();
			}
			// Statistics are saved only once a user is known, and they are tied to that userId.
			if ((statistics != null) && (userId != 0))
			{
				statistics.setUserId(userId);
				statistics.save(ddb);
			}
			if ((geocaches != null))
			{
				for (final GalleryImage gi: geocaches)
				{
					// Each gallery image is stamped with this profile's id before it is saved, so
					// that loadList can find it by that id.
					gi.setLogIdValue(userProfileId);
					gi.save(ddb);
				}
			}
			if (account != null) { account.save(ddb); }
			ddb.setTransactionSuccessful();
			// Cleared only after every write has succeeded. If anything throws, the object stays
			// dirty.
			dirty = false;
		}
		finally
		{
			// endTransaction without setTransactionSuccessful rolls back every write made in this
			// call.
			ddb.endTransaction();
		}
		return inserting;
	}
	/**
	 * Clears the data fields but not userProfileId, logs, account, dirty, the has* flags or the
	 * gallery paging state.
	 */
	public void reset()
	{
		userId = 0;
		username = "";
		memberType = "";
		foundCount = 0;
		hiddenCount = 0;
		foundCounts.clear();
		hiddenCounts.clear();
		accessToken = "";
		refreshBefore = 0;
		refreshToken = "";
		dateUpdated = 0;
		cachesLeft = 0;
		currentCacheCount = 0;
		maxCacheCount = 0;
		cacheLimitDate = 0;
		lastSynced = 0;
		pointsAvailable = 0;
		totalPoints = 0;
		pointsUntilNextLevel = 0;
		forumTitle = "";
		location = "";
		memberSince = 0;
		occupation = "";
		profileText = "";
		liteCallsRemaining = 0;
		fullCallsRemaining = 0;
		liteCallsUntil = 0;
		fullCallsUntil = 0;
		statistics = null;
		souvenirs.clear();
		geocaches = null;

	}
	public void setAccessToken(final String value)
	{
		trackStringChange(accessToken, value);
		accessToken = value;
	}
	public void clearLogs()
	{
		logs.clear();
	}
	/**
	 * Requires that loadAccount can resolve a User for userId, because its result is used without
	 * a null check.
	 */
	public void addToAccount(final DatabaseWrapper poconn, final AvatarImage image)
	{
		loadAccount(poconn).setProfile(poconn, image);
	}
	/**
	 * Deletes only the link rows for this profile, and the in-memory list is cleared once the
	 * transaction has been marked successful.
	 */
	public void deleteSouvenirs(final DatabaseWrapper ddb)
	{
		try
		{
			ddb.beginTransaction();
			ddb.delete("upsouvenir", "userprofile_id=?", new String[]{Integer.toString(userProfileId)});
			ddb.setTransactionSuccessful();
			souvenirs.clear();
		}
		finally
		{
			ddb.endTransaction();
		}
	}
	public void setMemberType(final String type)
	{
		trackStringChange(memberType, type);
		memberType = type;
	}
	public void setFoundCount(final int i)
	{
		trackIntChange(foundCount, i);
		foundCount = i;
	}
	public void setFullCallsRemaining(final int i)
	{
		trackIntChange(i, fullCallsRemaining);
		fullCallsRemaining = i;
	}
	public void setFullCallsUntil(final long l)
	{
		trackLongChange(l, fullCallsUntil);
		fullCallsUntil = l;
	}
	public void setHiddenCount(final int i)
	{
		trackIntChange(hiddenCount, i);
		hiddenCount = i;
	}
	public String getAccessToken()
	{
		return accessToken;
	}
	/**
	 * Returns null when no account can be resolved for this profile.
	 */
	public AvatarImage getAccountDetails(final DatabaseWrapper poconn)
	{
		final User a = loadAccount(poconn);
		return (a == null) ? null : a.getProfile(poconn);
	}
	public int getFullCallsRemaining()
	{
		return fullCallsRemaining;
	}
	public void setLastSynced(final long value)
	{
		trackLongChange(lastSynced, value);
		lastSynced = value;
	}
	public long getFullCallsUntil()
	{
		return fullCallsUntil;
	}
	public void setLiteCallsRemaining(final int i)
	{
		trackIntChange(i, liteCallsRemaining);
		liteCallsRemaining = i;
	}
	public void setLiteCallsUntil(final long l)
	{
		trackLongChange(liteCallsUntil, l);
		liteCallsUntil = l;
	}
	/**
	 * Builds every section as HTML and sets the matching has* flag whenever a section is
	 * non-empty. It then fills details_userprofile with one long positional argument list. Any
	 * exception is caught, logged and returned as the page text.
	 */
	public String buildProfileHtml(final Context context, final MainApplication w, final DatabaseWrapper poconn, final boolean isStorageWriteable, final boolean checkProfile)
	{
		try
		{
			if (profileTemplate == null)
			{
				profileTemplate = HtmlEditor.readRaw(context, R.raw.details_userprofile);
				profileTemplate = profileTemplate.replace("&#37;", "%s");
				profileTemplate = ThemeUtils.injectStyles(context, profileTemplate);
			}
			if (checkProfile)
			{
				if ((accessToken != null) && (accessToken.length() > 0))
				{
				}
			}
			// If a photo exists but has not been downloaded, a waiting icon stands in for it. The
			// hash is always computed from the remote URL.
			final ProfilePhoto im = getStatistics(poconn);
			String photoUrl = "";
			String photoHash = "";
			String photoName = "";
			String photoDescription = "";
			if (im != null)
			{
				final String photoUrlString = im.getUrl();
				if (im.hasPrimaryFile())
				{
					photoUrl = im.getUri(w, isStorageWriteable);
				}
				else
				{
					photoUrl = "file:///android_asset/icon_wait_trans.gif";
				}
				photoHash = ImageCache.hashKey(photoUrlString);
				photoName = im.getName();
				photoDescription = im.getDescription();
			}
			hasProfilePhoto = photoUrl.length() > 0;

			// The stored text is unescaped and normalized before its length decides whether the
			// text section is shown.
			String profileText2 = BbCodeFormatter.unescapeHtml(profileText);
			profileText2 = new HtmlEditor(profileText2).normalize();
			hasProfileText = profileText2.length() > 0;

			final StringBuilder foundTypesHtml = new StringBuilder();
			if (foundCounts.size() > 0)
			{
				if (foundTypesTemplate == null)
				{
					foundTypesTemplate = FileUtil.readRawResource(context, R.raw.details_userprofile_cachetypes);
				}
				// HashMap iteration order decides the order of the type rows, so it is not stable
				// between runs.
				for (final CacheType type: foundCounts.keySet())
				{
					foundTypesHtml.append(String.format(foundTypesTemplate, type.getIconUrl(), type.getName(), foundCounts.get(type)));
				}
			}
			hasFoundCaches = foundTypesHtml.length() > 0;
			final StringBuilder hiddenTypesHtml = new StringBuilder();
			if (hiddenCounts.size() > 0)
			{
				if (hiddenTypesTemplate == null)
				{
					hiddenTypesTemplate = FileUtil.readRawResource(context, R.raw.details_userprofile_cachetypes);
				}
				for (final CacheType type: hiddenCounts.keySet())
				{
					hiddenTypesHtml.append(String.format(hiddenTypesTemplate, type.getIconUrl(), type.getName(), hiddenCounts.get(type)));
				}
			}
			hasHiddenCaches = hiddenTypesHtml.length() > 0;
			final StringBuilder currentTrackablesHtml = new StringBuilder();
			final StringBuilder ownerTrackablesHtml = new StringBuilder();
			// Trackables are queried fresh on every build and are not cached on the object.
			final ArrayList<Travelbug> currentTbs = Travelbug.findByCurrentOwner(poconn, userId, Integer.MAX_VALUE);
			final ArrayList<Travelbug> ownerTbs = Travelbug.findByOriginalOwner(poconn, userId, Integer.MAX_VALUE);
			if (currentTrackablesTemplate == null)
			{
				currentTrackablesTemplate = FileUtil.readRawResource(context, R.raw.details_userprofile_tb_current);
			}
			for (final Travelbug tb: currentTbs)
			{
				currentTrackablesHtml.append(String.format(currentTrackablesTemplate, tb.getType().getIconUrl(isStorageWriteable), htmlText(tb.getName()), tb.getDescription(), tb.getGoal()));
			}
			hasCurrentTrackables = currentTrackablesHtml.length() > 0;
			if (archivedTrackablesTemplate == null)
			{
				archivedTrackablesTemplate = FileUtil.readRawResource(context, R.raw.details_userprofile_tb_myown);
			}
			for (final Travelbug tb: ownerTbs)
			{
				ownerTrackablesHtml.append(String.format(archivedTrackablesTemplate,
						tb.getType().getIconUrl(isStorageWriteable),
						htmlText(tb.getName()),
						tb.getGoal(),
						tb.isArchived() ? "" : "style=\"display:none;\"",
						"file:///android_asset/icon_log_archived.png",
						context.getString(R.string.label_tb_archived)));
			}
			hasArchivedTrackables = ownerTrackablesHtml.length() > 0;
			final StringBuilder souvenirHtml = new StringBuilder();
			if (souvenirs.size() > 0)
			{
				if (souvenirTemplate == null)
				{
					souvenirTemplate = FileUtil.readRawResource(context, R.raw.details_userprofile_souvenir);
				}
				for (final Souvenir s: souvenirs)
				{
					// The title is HTML-encoded and followed by a line break. The description is
					// inserted as it is.
					String souvenirTitle = htmlText(s.title);
					souvenirTitle += "<br>";
					souvenirHtml.append(String.format(souvenirTemplate, s.getThumbFileUri(), souvenirTitle, DateUtils.formatDate(s.dateDiscovered), s.description));
				}
			}
			hasSouvenirs = souvenirHtml.length() > 0;
			// Resets the paging state so that the page always starts with the first ten images and
			// the anchor "more1".
			moreImagesCount = 0;
			galleryOffset = 0;
			final String galleryHtml = buildGalleryHtml(context, w, poconn, isStorageWriteable);
			hasImages = galleryHtml.length() > 0;
			w.getStatusManager();
			final StringBuilder cacheLimitsHtml = new StringBuilder();
			// The call-limit block is added only when at least one limit field is set. Its text is
			// the lite line followed by the full line.
			if (hasCacheLimits())
			{
				if (cacheLimitsTemplate == null)
				{
					cacheLimitsTemplate = FileUtil.readRawResource(context, R.raw.details_userprofile_cachelimits);
				}
				cacheLimitsHtml.append(String.format(cacheLimitsTemplate,
						cacheLimitsLightText(context),
						cacheLimitsFullText(context)));
			}
			final User a = loadAccount(poconn);
			String user = "";
			if (a != null)
			{
				user = a.buildDisplayName(context, true);
			}
			final String profile = profileTemplate;
			final String webUrl = "";
			final String memberTypeLabel = context.getString(R.string.label_userprofile_membertype);
			final String memberSinceLabel = context.getString(R.string.label_userprofile_membersince);
			final String lastUpdatedLabel = context.getString(R.string.label_userprofile_lastupdated);
			final String avatarLabel = context.getString(R.string.label_userprofile_avatar);
			final String photoLabel = context.getString(R.string.label_userprofile_profilephoto);
			final String profileTextLabel = context.getString(R.string.label_userprofile_profiletext);
			final String locationLabel = context.getString(R.string.label_userprofile_location);
			final String forumTitleLabel = context.getString(R.string.label_userprofile_forumtitle);
			final String occupationLabel = context.getString(R.string.label_userprofile_occupation);
			final String cacheLimitsLabel = context.getString(R.string.label_userprofile_cachelimits);
			final String foundLabel = context.getString(R.string.label_userprofile_foundcaches);
			final String hiddenLabel = context.getString(R.string.label_userprofile_hiddencaches);
			final String multiLabel = context.getString(R.string.label_userprofile_tb_current);
			final String myOwnLabel = context.getString(R.string.label_userprofile_tb_myown);
			final String souvenirLabel = context.getString(R.string.label_userprofile_souvenirs);
			final String imagesLabel = w.getText(R.string.label_userprofile_images).toString();
			final String messageText = "";
			final String avatarUrl = AvatarImage.getAvatarUrl(getAccountDetails(poconn), w, isStorageWriteable);
			// A marker the template receives only when the normalized profile text contains an img
			// tag.
			final String profileTextDirectory = profileText2.contains("<img") ? "datablockimages" : "";
			// Every argument fills a placeholder in the template in order, and most sections use a
			// pair of empty-or-hidden style strings around their label and content. Any change to
			// the template's placeholders must be mirrored here. geocaches is non-null at this
			// point because buildGalleryHtml loaded it through getGeocaches.
			return String.format(profile,
					user,
					"style=\"display:none;\"",
					webUrl,
					"style=\"display:none;\"",
					messageText,
					memberTypeLabel,
					memberType,
					memberSinceLabel,
					(memberSince > 0) ? DateUtils.formatDate(memberSince) : "",
					lastUpdatedLabel,
					(dateUpdated > 0) ? DateUtils.formatDate(dateUpdated) : "",
					(location.length() > 0) ? "" : "style=\"display:none;\"",
					locationLabel, htmlText(location),
					(forumTitle.length() > 0) ? "" : "style=\"display:none;\"",
					forumTitleLabel,
					htmlText(forumTitle),
					(occupation.length() > 0) ? "" : "style=\"display:none;\"",
					occupationLabel,
					htmlText(occupation),
					hasCacheLimits() ? "" : "style=\"display:none;\"",
					cacheLimitsLabel,
					hasCacheLimits() ? "" : "style=\"display:none;\"",
					cacheLimitsHtml,
					"",
					avatarLabel,
					"",
					avatarUrl,
					hasProfilePhoto ? "" : "style=\"display:none;\"",
					photoLabel,
					hasProfilePhoto ? "" : "style=\"display:none;\"",
					photoUrl,
					photoHash,
					photoName,
					photoDescription,
					hasProfileText ? "" : "style=\"display:none;\"",
					profileTextLabel,
					profileTextDirectory,
					hasProfileText ? "" : "style=\"display:none;\"",
					profileText2,
					hasFoundCaches ? "" : "style=\"display:none;\"",
					foundLabel,
					foundCount,
					hasFoundCaches ? "" : "style=\"display:none;\"",
					foundTypesHtml.toString(),
					hasHiddenCaches ? "" : "style=\"display:none;\"",
					hiddenLabel,
					hiddenCount,
					hasHiddenCaches ? "" : "style=\"display:none;\"",
					hiddenTypesHtml.toString(),
					hasCurrentTrackables ? "" : "style=\"display:none;\"",
					multiLabel,
					currentTbs.size(),
					hasCurrentTrackables ? "" : "style=\"display:none;\"",
					currentTrackablesHtml.toString(),
					hasArchivedTrackables ? "" : "style=\"display:none;\"",
					myOwnLabel,
					ownerTbs.size(),
					hasArchivedTrackables ? "" : "style=\"display:none;\"",
					ownerTrackablesHtml.toString(),
					hasSouvenirs ? "" : "style=\"display:none;\"",
					souvenirLabel,
					souvenirs.size(),
					hasSouvenirs ? "" : "style=\"display:none;\"",
					souvenirHtml.toString(),
					hasImages ? "" : "style=\"display:none;\"",
					imagesLabel,
					geocaches.size(),
					hasImages ? "" : "style=\"display:none;\"",
					galleryHtml);
		}
		catch (final Throwable tr)
		{
			// The exception text is both logged and returned as the page, so callers always
			// receive a string.
			final String result = tr.toString();
			DebugLog.logMessage(tr.toString());
			return result;
		}
	}
	public void setMemberSince(final long value)
	{
		trackLongChange(memberSince, value);
		memberSince = value;
	}

	public void setPointsAvailable(final int i)
	{
		trackIntChange(pointsAvailable , i);
		pointsAvailable = i;
	}
	/**
	 * Always marks the profile dirty, even if the same photo is set again.
	 */
	public void setStatistics(final ProfilePhoto im)
	{
		dirty = true;
		statistics = im;
	}
	public void setProfileText(final String text)
	{
		trackStringChange(profileText, text);
		profileText = text;
	}
	/**
	 * limit applies only to the first load. After that, the cached list is returned whatever limit
	 * is passed.
	 */
	public ArrayList<GalleryImage> getGeocaches(final DatabaseWrapper poconn, final int limit)
	{
		if (geocaches == null)
		{
			geocaches = GalleryImage.loadList(poconn, userProfileId, limit);
		}
		return geocaches;
	}
	public void setRefreshBefore(final long value)
	{
		trackLongChange(refreshBefore, value);
		refreshBefore = value;
	}
	/**
	 * Shows only the remaining count when no full-call reset time is set or that time has passed.
	 * Otherwise it also shows the formatted reset time.
	 */
	public String cacheLimitsFullText(final Context context)
	{
		if ((fullCallsUntil == 0) || (fullCallsUntil < System.currentTimeMillis()))
		{
			return String.format(context.getString(R.string.label_userprofile_cachelimits_full), fullCallsRemaining);
		}
		return String.format(context.getString(R.string.label_userprofile_cachelimits_full_until), fullCallsRemaining, DateUtils.formatDateTime(fullCallsUntil));
	}
	public void setRefreshToken(final String value)
	{
		trackStringChange(refreshToken, value);
		refreshToken = value;
	}
}
