/*
 * Represents a row of the user table, and loads, caches and saves it together with its country and
 * avatar image. Every static finder goes through queryUsers, which appends optional join, where,
 * order and limit clauses and maps each row by column position. Setters OR a changed flag, which
 * save uses to skip users that are unchanged and already have an id. An avatar is shown at once if
 * already loaded; otherwise a new thread loads it and posts the view update or adapter refresh to
 * the UI thread. equals and hashCode use only name, so users with equal names count as one.
 */
package app.cache.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import androidx.core.text.HtmlCompat;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.BitmapWrapper;
import app.cache.util.DateUtils;
import app.cache.util.GeoUtils;

import com.velnefen.velnefen.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import lombok.SneakyThrows;

public class User
{
	/**
	 * Both statements are compiled on the first save that needs them, against that call's db, and
	 * are then shared by all User instances.
	 */
	private static SQLiteStatement insertStatement;
	private static SQLiteStatement updateStatement;
	private int id;
	private long dateInserted = 0;
	private long dateUpdated = 0;
	private long gsId;
	/**
	 * Set by setters when a value differs and by setProfile; cleared only by a successful save.
	 */
	private boolean changed;
	private boolean friend;
	private Country country = null;
	private Bitmap avatar;
	private AvatarImage profile;
	/**
	 * Any nonzero value makes applyAvatar show R.drawable.icon_avatar, whatever value is held.
	 */
	private int avatarResId;
	private String name = "";
	private String alias;
	private int memberType;
	private long location;
	private int findCount;
	private int hideCount;

	private void showAvatar(ImageView imageView)
	{
		applyAvatar(imageView);
	}

	/**
	 * Runs on a worker thread started by loadAvatarAsync; a database failure falls back to the
	 * default avatar.
	 */
	private void loadAvatarAndNotify(DatabaseWrapper db, boolean preview,
			final Activity activity, final BaseExpandableListAdapter adapter)
	{
		try
		{
			loadAvatar(db, preview);
		}
		catch (DatabaseUnavailableException ex)
		{
			avatarResId = R.drawable.icon_avatar;
		}
		// loadAvatar sets one of the two fields on every path, so this is false only when
		// getBitmap returned null. The adapter must be notified on the UI thread, hence
		// runOnUiThread.
		if ((avatar != null) || (avatarResId != 0))
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					adapter.notifyDataSetChanged();
				}
			});
	}

	/**
	 * Unlike loadAvatarAndNotify, always posts the update; if nothing loaded, applyAvatar leaves
	 * the view unchanged.
	 */
	private void loadAvatarIntoView(DatabaseWrapper db, boolean preview,
			final Activity activity, final ImageView imageView)
	{
		try
		{
			loadAvatar(db, preview);
		}
		catch (DatabaseUnavailableException ex)
		{
			avatarResId = R.drawable.icon_avatar;
		}
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				showAvatar(imageView);
			}
		});
	}

	/**
	 * Duplicates here are users with equal names, as defined by equals; the first of each keeps
	 * its place.
	 */
	public static void removeDuplicates(ArrayList<User> aList)
	{
		// Add all elements to linked HashSet which
		// does not have duplicates and maintains insertion order
		// then remove all elements and re-add from hashset
		LinkedHashSet<User> linkedHashSet = new LinkedHashSet<User>(aList);
		aList.clear();
		aList.addAll(linkedHashSet);
	}

	/**
	 * Example: null to "a" and "a" to null mark a change, while "a" to "a" and null to null do
	 * not.
	 */
	private void markChangedIfDiffers(String oldValue, String newValue)
	{
		changed |= ((oldValue == null) && (newValue != null))
				|| ((oldValue != null) && (newValue == null))
				|| ((oldValue != null) && !oldValue.equals(newValue));
	}

	/**
	 * Returns false only when neither a bitmap nor the fallback is set; the async loaders use that
	 * to decide whether to start a thread.
	 */
	private boolean applyAvatar(ImageView imageView)
	{
		boolean available = true;

		if (avatar != null)
			imageView.setImageBitmap(avatar);
		else if (avatarResId != 0)
			imageView.setImageResource(R.drawable.icon_avatar);
		else
			available = false;
		return available;
	}

	public static int countUsers(DatabaseWrapper db)
	{
		SQLiteStatement sqlSelect = db
				.compileStatement("select count(*) from user");
		int count = (int) sqlSelect.simpleQueryForLong();
		sqlSelect.close();
		return count;
	}

	public static int countFavoriteUsers(DatabaseWrapper db, int cacheId)
	{
		SQLiteStatement sqlSelect = db
				.compileStatement("select count(*) from cachefavuser where cache_id="
						+ cacheId);
		int count = (int) sqlSelect.simpleQueryForLong();
		sqlSelect.close();
		return count;
	}

	public static ArrayList<User> getUsersByCountry(DatabaseWrapper db,
			int countryId, int maxCount)
	{
		return queryUsers(db, null, "u.country_id=?", "u.date_inserted desc",
				new String[]
				{ Integer.toString(countryId) }, maxCount);
	}

	/**
	 * Results follow the order of the cachefavuser row ids.
	 */
	public static ArrayList<User> getUsersByCache(DatabaseWrapper db,
			int cacheId, int maxCount)
	{
		return queryUsers(
				db,
				"inner join cachefavuser cfu on cfu.user_id = u.user_id ",
				"cfu.cache_id=?",
				"cfu.cachefavuser_id",
				new String[]
				{ Integer.toString(cacheId) }, maxCount);
	}

	/**
	 * id 0 returns a new empty User without any query; an unknown id returns null.
	 */
	public static User getUserById(DatabaseWrapper db, int id)
	{
		User user = null;

		if (id == 0)
			user = new User();
		else
		{
			ArrayList<User> users = queryUsers(db, null, "u.user_id = ?", null,
					new String[]
					{ Integer.toString(id) }, 0);

			if (users.size() > 0)
				user = users.get(0);
		}
		return user;
	}

	public static ArrayList<User> getRecentUsers(DatabaseWrapper db,
			int maxCount)
	{
		return queryUsers(db, null, null, "u.date_inserted desc", null,
				maxCount);
	}

	public static ArrayList<User> getUsersByFindCount(DatabaseWrapper db,
			int maxCount)
	{
		return queryUsers(db, null, null, "u.findcount desc", null, maxCount);
	}

	public static ArrayList<User> getUsersByHideCount(DatabaseWrapper db,
			int maxCount)
	{
		return queryUsers(db, null, null, "u.hidecount desc", null, maxCount);
	}

	/**
	 * The join gives one row per cache a user owns, so a user can appear several times. The limit
	 * applies before removeDuplicates keeps each user's first row, so the list can hold fewer than
	 * maxCount users.
	 */
	public static ArrayList<User> getUsersNearLocation(DatabaseWrapper db,
			long location, int maxCount)
	{
		ArrayList<User> users = queryUsers(
				db,
				"inner join cache c on c.user_id = u.user_id ",
				null, GeoUtils.nearestSqlExpression(location), null,
				maxCount);
		User.removeDuplicates(users);
		return users;
	}

	/**
	 * A created user is not saved; its id stays 0 until save, and setGsIdFromString marks it
	 * changed.
	 */
	public static User findOrCreateByGsId(DatabaseWrapper db, String gsId)
	{
		User user = getUserByGsId(db, gsId);

		if (user == null)
		{
			user = new User();
			user.setGsIdFromString(gsId);
		}
		return user;
	}

	public static User findOrCreateByName(DatabaseWrapper db, String name)
	{
		User user = getUserByName(db, name);

		if (user == null)
		{
			user = new User();
			user.setName(name);
		}
		return user;
	}

	/**
	 * The code string is turned into a number by DateUtils.codeToId before it is bound.
	 */
	public static User getUserByGsId(DatabaseWrapper db, String gsId)
	{
		User user = null;
		ArrayList<User> users = queryUsers(db, null, "u.gs_id = ?", null,
				new String[]
				{ Integer.toString(DateUtils.codeToId(gsId)) }, 0);

		if (users.size() > 0)
			user = users.get(0);
		return user;
	}

	/**
	 * Matches users whose country has the given state; the where test drops rows the outer join
	 * left unmatched.
	 */
	public static ArrayList<User> getUsersByState(DatabaseWrapper db,
			int stateId, int maxCount)
	{
		return queryUsers(db, "left outer join state s on s.country_id = u.country_id ",
				"s.state_id=?", "u.date_inserted desc",
				new String[]
				{ Integer.toString(stateId) }, maxCount);
	}

	public static User getUserByName(DatabaseWrapper db, String name)
	{
		User user = null;
		ArrayList<User> users = queryUsers(db, null, "u.name = ?", null,
				new String[]
				{ name }, 0);

		if (users.size() > 0)
			user = users.get(0);
		return user;
	}

	/**
	 * The join clause follows "from user u " verbatim. The reads below depend on the exact column
	 * order of this select list.
	 */
	private static ArrayList<User> queryUsers(DatabaseWrapper db,
			String leftOuterJoinClause, String whereClause, String orderByClause,
			String[] selectionArgs, int maxRecords)
	{
		String sql = "select u.user_id, u.date_inserted, u.date_updated, u.name, "
				+ "u.alias, u.gs_id, u.membertype, u.latitude, u.longitude, "
				+ "u.country_id, u.findcount, u.hidecount, u.isfriend from user u ";

		if (leftOuterJoinClause != null)
			sql += leftOuterJoinClause;
		if (whereClause != null)
			sql += " where " + whereClause;
		if (orderByClause != null)
			sql += " order by " + orderByClause;
		if (maxRecords > 0)
			sql += " limit " + maxRecords;

		Cursor cursor = db.rawQuery(sql, selectionArgs);
		ArrayList<User> users = new ArrayList<User>();
		int i = 0;

		users.ensureCapacity(cursor.getCount());
		while (cursor.moveToNext())
		{
			User user = new User();

			user.id = cursor.getInt(i++);
			user.dateInserted = cursor.getLong(i++);
			user.dateUpdated = cursor.getLong(i++);
			user.name = cursor.isNull(i) ? "" : cursor.getString(i);
			i++;
			user.alias = cursor.isNull(i) ? null : cursor.getString(i);
			i++;
			user.gsId = cursor.getLong(i++);
			user.memberType = cursor.getInt(i++);
			// If either coordinate is null, location becomes 0 and i skips both columns so the
			// later reads stay aligned.
			if (cursor.isNull(i) || cursor.isNull(i + 1))
			{
				user.setLocation(0);
				i += 2;
			}
			else
				user.setLocation(GeoUtils.pack(cursor
						.getInt(i++), cursor.getInt(i++)));
			// Going through the setters marks the new user changed for any nonzero location or any
			// country, so such a loaded user is written again by its next save.
			if (!cursor.isNull(i))
				user.setCountry(Country.findById(db, cursor.getInt(i)));
			i++;
			if (!cursor.isNull(i))
				user.findCount = cursor.getInt(i);
			i++;
			if (!cursor.isNull(i))
				user.hideCount = cursor.getInt(i);
			i++;
			user.friend = (cursor.getInt(i++) != 0);
			users.add(user);
			// The column index restarts for the next row.
			i = 0;
		}
		cursor.close();
		return users;
	}

	/**
	 * Example: name "Ann", alias "Bee" and htmlBreak false give "Ann", a space, the alias label, a
	 * space, then "Bee". An alias equal to the name, or empty, is left out.
	 */
	public String buildDisplayName(Context ctx, boolean htmlBreak)
	{
		String user = (name == null) ? "" : name;

		// Only add alias if present and different from name
		if ((alias != null) && (alias.length() > 0)
				&& !alias.equals(name))
		{
			if (user.length() > 0)
				user += htmlBreak ? "<br>" : " ";
			user += ctx.getString(R.string.label_userprofile_alias);
			user += " ";
			user += alias;
		}
		return user;
	}

	public Spanned getDisplayNameHtml(Context ctx)
	{
		return HtmlCompat.fromHtml(buildDisplayName(ctx, true),0);
	}

	/**
	 * The country is saved first so its id can be stored. The row is found by gs_id, not by id: an
	 * existing row with the same gs_id is updated and its id adopted; without a gs_id, one with the
	 * same name. The profile is saved once the id is known. changed is cleared only after the
	 * transaction is marked successful. Checked exceptions propagate through SneakyThrows.
	 */
	@SneakyThrows
	public synchronized int save(DatabaseWrapper db)
	{
		// A user that was never saved (id 0) is always written, even when unchanged.
		if (!changed && (id != 0))
			return id;
		db.beginTransaction();
		try
		{
			// A missing country gives 0, which is stored as NULL below.
			int countryId = (country != null) ? country.save(db) : 0;
			// A user known by name alone (gs_id 0, as from a notification mail) is found by that
			// name: by gs_id it would take over the row of any other such user
			Cursor cursor = gsId == 0 && name != null
					? db.rawQuery("select user_id from user where gs_id=? and name=?", new String[]{ "0", name })
					: db.rawQuery("select user_id from user where gs_id=?",
					new String[]
					{ Long.toString(gsId) });

			// The update rewrites every column except date_inserted; the dateInserted field in
			// memory is left as it was.
			if (cursor.moveToFirst())
			{
				id = cursor.getInt(0);
				dateUpdated = System.currentTimeMillis();
				if (updateStatement == null)
					updateStatement = db
							.compileStatement("update user set country_id=?, date_updated=?, gs_id=?, name=?, "
									+ "alias=?, membertype=?, latitude=?, longitude=?, "
									+ "findcount=?, hidecount=?, isfriend=? where user_id=?");
				if (countryId == 0)
					updateStatement.bindNull(1);
				else
					updateStatement.bindLong(1, countryId);
				updateStatement.bindLong(2, dateUpdated);
				updateStatement.bindLong(3, gsId);
				if (name == null)
					updateStatement.bindNull(4);
				else
					updateStatement.bindString(4, name);
				if (alias == null)
					updateStatement.bindNull(5);
				else
					updateStatement.bindString(5, alias);
				updateStatement.bindLong(6, memberType);
				updateStatement.bindLong(7, GeoUtils.latitudeOf(location));
				updateStatement.bindLong(8, GeoUtils.longitudeOf(location));
				updateStatement.bindLong(9, findCount);
				updateStatement.bindLong(10, hideCount);
				updateStatement.bindLong(11, friend ? 1 : 0);
				updateStatement.bindLong(12, id);
				updateStatement.execute();
				// Clearing the bindings keeps the shared statement from carrying values into the
				// next save.
				updateStatement.clearBindings();
			}
			else
			{
				dateInserted = System.currentTimeMillis();
				if (insertStatement == null)
					insertStatement = db
							.compileStatement("insert into user (country_id, date_inserted, name, "
									+ "alias, gs_id, membertype, latitude, longitude, "
									+ "findcount, hidecount, isfriend) "
									+ "values(?,?,?,?,?,?,?,?,?,?,?)");
				if (countryId == 0)
					insertStatement.bindNull(1);
				else
					insertStatement.bindLong(1, countryId);
				insertStatement.bindLong(2, dateInserted);
				if (name == null)
					insertStatement.bindNull(3);
				else
					insertStatement.bindString(3, name);
				if (alias == null)
					insertStatement.bindNull(4);
				else
					insertStatement.bindString(4, alias);
				insertStatement.bindLong(5, gsId);
				insertStatement.bindLong(6, memberType);
				insertStatement.bindLong(7, GeoUtils.latitudeOf(location));
				insertStatement.bindLong(8, GeoUtils.longitudeOf(location));
				insertStatement.bindLong(9, findCount);
				insertStatement.bindLong(10, hideCount);
				insertStatement.bindLong(11, friend ? 1 : 0);
				// executeInsert returns -1 on failure; the exception skips
				// setTransactionSuccessful, so endTransaction rolls back the country save as well.
				id = (int) insertStatement.executeInsert();
				insertStatement.clearBindings();
				if (id == -1)
					throw new DatabaseUnavailableException("insert user failed");
			}
			cursor.close();
			if (profile != null)
			{
				profile.setId(id);
				profile.save(db);
			}
			db.setTransactionSuccessful();
			changed = false;
		}
		finally
		{
			db.endTransaction();
		}
		return id;
	}

	/**
	 * A changed flag is raised when a profile is set or cleared, or when the old profile reports
	 * no thumb URL for this id. The cached avatar is dropped, so applyAvatar returns false and the
	 * next async load reads from the new profile.
	 */
	public void setProfile(DatabaseWrapper db, AvatarImage profile)
	{
		changed |= ((this.profile == null) && (profile != null))
				|| ((this.profile != null) && (profile == null))
				|| ((this.profile != null) && !this.profile.hasThumbUrl(db, id));
		this.profile = profile;
		this.avatarResId = 0;
		this.avatar = null;
	}

	public void setLocation(long location)
	{
		changed |= (this.location != location);
		this.location = location;
	}

	public void setCountry(Country country)
	{
		// Any call made while no country is held counts as a change, even setting null over null.
		changed |= ((this.country == null) || !this.country.equals(country));
		this.country = country;
	}

	public void setFindCount(int findCount)
	{
		changed |= (this.findCount != findCount);
		this.findCount = findCount;
	}

	public void setGsId(long gsId)
	{
		changed |= (this.gsId != gsId);
		this.gsId = gsId;
	}

	public void setHideCount(int hideCount)
	{
		changed |= (this.hideCount != hideCount);
		this.hideCount = hideCount;
	}

	public void setFriend(boolean friend)
	{
		changed |= (this.friend != friend);
		this.friend = friend;
	}

	public void setGsIdFromString(String gsIdString)
	{
		setGsId(DateUtils.codeToId(gsIdString));
	}

	public void setAlias(String alias)
	{
		markChangedIfDiffers(this.alias, alias);
		this.alias = alias;
	}

	public void setName(String name)
	{
		markChangedIfDiffers(this.name, name);
		this.name = name;
	}

	/**
	 * With nothing cached, each call starts its own thread; otherwise the avatar is applied on the
	 * calling thread.
	 */
	public void loadAvatarAsync(final Activity activity,
			final DatabaseWrapper db, final ImageView imageView,
			final BaseExpandableListAdapter adapter, final boolean preview)
	{
		Runnable r;

		if (!applyAvatar(imageView))
		{
			r = new Runnable()
			{
				public void run()
				{
					loadAvatarAndNotify(db, preview, activity, adapter);
				}
			};
			new Thread(r).start();
		}
	}

	/**
	 * Same as loadAvatarAsync, but the loaded avatar is put straight into imageView instead of
	 * refreshing an adapter.
	 */
	public void loadAvatarIntoViewAsync(Activity activity,
			final DatabaseWrapper db, final ImageView imageView, boolean preview)
	{
		Runnable r;

		if (!applyAvatar(imageView))
		{
			final Activity activity2 = activity;
			final boolean preview2 = preview;
			r = new Runnable()
			{
				public void run()
				{
					loadAvatarIntoView(db, preview2, activity2, imageView);
				}
			};
			new Thread(r).start();
		}
	}

	/**
	 * Called on worker threads by the async loaders. A missing profile, or an absent or invalid
	 * bitmap, falls back to the default resource.
	 */
	public void loadAvatar(DatabaseWrapper db, boolean preview)
	{
		LogImage image = getProfile(db);

		if (image == null)
			avatarResId = R.drawable.icon_avatar;
		else
		{
			BitmapWrapper bw = image.getTertiaryImage(preview);

			if ((bw == null) || !bw.isValid())
				avatarResId = R.drawable.icon_avatar;
			else
				avatar = bw.getBitmap();
		}
	}

	/**
	 * Compares names only, matching hashCode, so two rows with different ids but the same name are
	 * equal.
	 */
	@Override
	public boolean equals(Object object)
	{
		return (this == object)
				|| ((object instanceof User) && name
						.equals(((User) object).name));
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	/**
	 * Loads lazily by user id; a null result is not remembered, so it is looked up again on the
	 * next call.
	 */
	public AvatarImage getProfile(DatabaseWrapper db)
	{
		if (profile == null)
			profile = AvatarImage.loadForUser(db, id);
		return profile;
	}

	/**
	 * Derives the country from location when none is set: exactly one match is used, while zero or
	 * several, or location 0, give Country.getInstance(). The result is stored directly, without
	 * marking the user changed.
	 */
	public Country getCountry()
	{
		if (country == null)
			if (location != 0)
			{
				ArrayList<Country> countries = Country.findByLocation(location);

				if (countries.size() == 1)
					country = countries.get(0);
				else
					country = Country.getInstance();
			}
			else
				country = Country.getInstance();
		return country;
	}

	public int getFindCount()
	{
		return findCount;
	}

	public long getGsId()
	{
		return gsId;
	}

	public int getHideCount()
	{
		return hideCount;
	}

	public long getDateInserted()
	{
		return dateInserted;
	}

	/**
	 * gsId is cast to int before formatting, so values beyond int range wrap.
	 */
	public String getGsIdText()
	{
		return DateUtils.formatUserCode((int) gsId);
	}

	public String getAlias()
	{
		return alias;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
