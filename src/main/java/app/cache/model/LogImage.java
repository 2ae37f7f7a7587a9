/*
 * Base for images attached to logs and other owners. Each image is a logimage row with up to three
 * local files, full, medium and thumbnail, named from the guid with the suffixes _1, _2 and _3.
 * Subclasses supply create so queryImages can build objects of their own type, and the OwnerType
 * ordinal in the type column keeps owners apart. The URL setters choose file names and may start
 * downloads into the image folder, while save inserts or updates by guid. File names and the
 * folder come from the guid, so setGuid has to be called before the URL setters or saveImages.
 */
package app.cache.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.webkit.URLUtil;

import androidx.core.text.HtmlCompat;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.BitmapWrapper;
import app.cache.util.DebugLog;
import app.cache.util.FileUtil;
import app.cache.util.ImageCache;

import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class LogImage<T extends LogImage<?>> {
	protected String name;
	/**
	 * Stored as its ordinal, so reordering the OwnerType constants changes what existing rows
	 * mean.
	 */
	protected OwnerType type;

	int logImageId;
	int logId;
	/**
	 * Values below 1000000 name a flat folder under images. From 1000000 up, the folder is nested
	 * under the owner type; see getImageDir.
	 */
	int folder;
	String filename1,
		filename2,
		filename3,
		guid,
		description,
		url,
		mobileUrl,
		thumbUrl;
	long createdDate;
	private BitmapWrapper cachedImage;
	/**
	 * When false, the URL setters never download, whatever their download argument says.
	 */
	private final boolean allowDownload;

	/**
	 * Compiled on the first save and shared by every subclass, because a static field of a generic
	 * class exists only once.
	 */
	private static SQLiteStatement insertStatement,
			updateStatement;

	public enum OwnerType {
		Log,
		TravelBug,
		TravelBugLog,
		Cache,
		UserGallery,
		UserAvatar,
		UserProfilePhoto,
		Souvenir,
		Geotour,
		Attributes;
		
		/**
		 * Searches the constants by ordinal and returns null for a value that matches none, such
		 * as a negative one.
		 */
		public static OwnerType fromOrdinal(int value) {
			for (OwnerType type : OwnerType.values()) {
				if (type.ordinal() == value) return type;
			}
			
			return null;
		}
	}

	
	public LogImage(OwnerType type, boolean allowDownload) {
		this.type = type;
		this.allowDownload = allowDownload;
	}
	
	private String resolveUri(MainApplication ctx, boolean networkAccess,
			String uri, String filename) {
		final String imagePath = getImageDir() + filename;
		final File f = new File(imagePath);

		if (f.exists()) {
			return "file://" + imagePath;
		} else {
			if (networkAccess) {
				download(ctx, uri, getImageDir(), filename, type, true, true);
			}

			return uri;
		}
	}
	
	/**
	 * Only URIs starting with http are passed on, and only while the target file is missing. The
	 * cache key is the hash of the full local path.
	 */
	private void download(final MainApplication ctx, final String uri, final String path, final String file, final OwnerType type, boolean discard, boolean allowRetry) {
		if (uri == null || !(uri.startsWith("http") || uri.startsWith("https"))) return;

		File f = new File(path + file);
		if (!f.exists()) {
			ImageCache.download(ctx,
					ImageCache.hashKey(path + file),
					uri, path, file, type, null, discard, allowRetry);
		}
	}

	private boolean fileExists(String filename) {
		if (filename == null) return false;
		String path = getImageDir() + filename;
		File f = new File(path);
		return f.exists();
	}
	
	/**
	 * Uses the same query-building rules as the leg query. Nullable text columns are copied only
	 * when set, so those fields stay null on the new object; guid is copied as it is.
	 */
	private ArrayList<T> queryImages(DatabaseWrapper db, String where, String orderBy, String[] whereArgs, int limit) {
		String query = "select logimage_id, log_id, type, folder, filename1, filename2, filename3, guid, name, description, mobileUrl, thumbUrl, url, createddate from logimage";
		if (where != null)
			query = "select logimage_id, log_id, type, folder, filename1, filename2, filename3, guid, name, description, mobileUrl, thumbUrl, url, createddate from logimage where " + where;
		if (orderBy != null)
			query = query + " order by " + orderBy;
		if (limit > 0)
			query = query + " limit " + limit;
		
		Cursor c = db.rawQuery(query, whereArgs);
		ArrayList<T> arr = new ArrayList<T>();
		arr.ensureCapacity(c.getCount());
		while (c.moveToNext()) {
			T image = create();
			image.logImageId = c.getInt(0);
			image.logId = c.getInt(1);
			// A stored ordinal with no matching constant gives a null type.
			image.type = OwnerType.fromOrdinal(c.getInt(2));
			image.folder = c.getInt(3);
			if (!c.isNull(4)) image.filename1 = c.getString(4);
			if (!c.isNull(5)) image.filename2 = c.getString(5);
			if (!c.isNull(6)) image.filename3 = c.getString(6);
			image.guid = c.getString(7);
			if (!c.isNull(8)) image.name = c.getString(8);
			if (!c.isNull(9)) image.description = c.getString(9);
			if (!c.isNull(10)) image.mobileUrl = c.getString(10);
			if (!c.isNull(11)) image.thumbUrl = c.getString(11);
			if (!c.isNull(12)) image.url = c.getString(12);
			image.createdDate = c.getLong(13);
			arr.add(image);
		}
		c.close();
		return arr;
	}

	/**
	 * Returns the text before the first space, or the whole string when there is none: "sunset
	 * over lake" gives "sunset".
	 */
	private String firstWord(String desc) {
		int idx = desc.indexOf(' ');
		if (idx > -1) {
			return desc.substring(0, idx);
		} else {
			return desc;
		}
	}


	protected abstract T create();
	
	/**
	 * Returns null when file is null. If the scaled load fails and both a download flag and a URI
	 * are given, it downloads with discard off and retry on, then tries once more and returns null
	 * if that also fails. With no download attempt, the wrapper is returned as it stands after the
	 * load, and setUrlWithImage checks isValid on it.
	 */
	private BitmapWrapper loadImage(String uri, String file, boolean downloadItem) {
		if (file == null)
			return null;

		String path = getImageDir();
		BitmapWrapper image = new BitmapWrapper();
		if (!image.loadScaledFile(path + file, bufferSize)) {

			if (downloadItem && uri != null) {
				download(null, uri, path, file, type, false, true);

				if (!image.loadScaledFile(path + file, bufferSize))
					return null;
			}
		}

		return image;
	}

	/**
	 * Builds the folder path and creates the folder on first use, writing an empty .nomedia file
	 * after a successful mkdirs; a failed write is only logged. For example, folder 37 gives
	 * images/37/, and folder 1000000 + n gives images/<type>/n/.
	 */
	private String getImageDir() {
		String path;
		if (folder < 1000000) {
			path = MainApplication.storageDir + "images" + File.separator + folder + File.separator;
		} else {
			path = MainApplication.storageDir + "images" + File.separator + type.toString() + File.separator + (folder-1000000) + File.separator;
		}

		final File dir = new File(path);
		if (!dir.exists())
			try {
				if (dir.mkdirs()) {
					FileUtil.writeText("", path + ".nomedia");
				}
			} catch (IOException e) {
				DebugLog.logException(this, e);
			}

		return path;
	}
	
	public String getUri(MainApplication ctx, boolean networkAccess) {
		return resolveUri(ctx, networkAccess, url, filename1);
	}
	
	/**
	 * Takes the name from the first non-null source: url, mobileUrl or thumbUrl through the file
	 * name guess, then the first word of the description, and finally the guid.
	 */
	public void updateName() {
		if (this.url != null)
			this.name = URLUtil.guessFileName(this.url, null, null);
		else if (this.mobileUrl != null)
			this.name = URLUtil.guessFileName(this.mobileUrl, null, null);
		else if (this.thumbUrl != null)
			this.name = URLUtil.guessFileName(this.thumbUrl, null, null);
		else if (this.description != null)
			this.name = firstWord(this.description);
		else
			this.name = guid;
	}
	
	/**
	 * A non-empty guid that matches a row makes this object take that row's id, and every column
	 * is updated. With no match, or a null or empty guid, a new row is inserted. Returns true only
	 * after an insert.
	 */
	public synchronized boolean save(final DatabaseWrapper db) throws DatabaseUnavailableException {
		boolean rc = false;
		db.beginTransaction();
		try {

			boolean exists = false;
			if (this.guid != null && this.guid.length() > 0) {
				Cursor c = db.rawQuery("select logimage_id from logimage where guid=?", new String[]{ this.guid });
				if (c.moveToFirst()) {
					logImageId = c.getInt(0);
					exists = true;
				}
				c.close();
			}

			if (exists) {
				if (updateStatement == null) {
					updateStatement = db.compileStatement("update logimage set log_id=?, type=?, folder=?, filename1=?, filename2=?, filename3=?, guid=?, name=?, description=?, mobileurl=?, thumburl=?, url=?, createddate=? where logimage_id=?");
				}
				
				updateStatement.bindLong(1, this.logId);
				updateStatement.bindLong(2, this.type.ordinal());
				updateStatement.bindLong(3, this.folder);
				if (this.filename1 == null) updateStatement.bindNull(4); 
				else updateStatement.bindString(4, this.filename1);
				if (this.filename2 == null) updateStatement.bindNull(5); 
				else updateStatement.bindString(5, this.filename2);
				if (this.filename3 == null) updateStatement.bindNull(6); 
				else updateStatement.bindString(6, this.filename3);
				updateStatement.bindString(7, this.guid);
				if (this.name == null) updateStatement.bindNull(8); 
				else updateStatement.bindString(8, this.name);
				if (this.description == null) updateStatement.bindNull(9); 
				else updateStatement.bindString(9, this.description);
				if (this.mobileUrl == null) updateStatement.bindNull(10); 
				else updateStatement.bindString(10, this.mobileUrl);
				if (this.thumbUrl == null) updateStatement.bindNull(11); 
				else updateStatement.bindString(11, this.thumbUrl);
				if (this.url == null) updateStatement.bindNull(12); 
				else updateStatement.bindString(12, this.url);
				updateStatement.bindLong(13, this.createdDate);
				updateStatement.bindLong(14, this.logImageId);
				updateStatement.execute();
				updateStatement.clearBindings();
			} else {
				if (insertStatement == null) {
					insertStatement = db.compileStatement("insert into logimage (log_id, type, folder, filename1, filename2, filename3, guid, name, description, mobileurl, thumburl, url, createddate) values(?,?,?,?,?,?,?,?,?,?,?,?,?)");
				}
				
				insertStatement.bindLong(1, this.logId);
				insertStatement.bindLong(2, this.type.ordinal());
				insertStatement.bindLong(3, this.folder);
				if (this.filename1 == null) insertStatement.bindNull(4); 
				else insertStatement.bindString(4, this.filename1);
				if (this.filename2 == null) insertStatement.bindNull(5); 
				else insertStatement.bindString(5, this.filename2);
				if (this.filename3 == null) insertStatement.bindNull(6); 
				else insertStatement.bindString(6, this.filename3);
				insertStatement.bindString(7, this.guid);
				if (this.name == null) insertStatement.bindNull(8); 
				else insertStatement.bindString(8, this.name);
				if (this.description == null) insertStatement.bindNull(9); 
				else insertStatement.bindString(9, this.description);
				if (this.mobileUrl == null) insertStatement.bindNull(10); 
				else insertStatement.bindString(10, this.mobileUrl);
				if (this.thumbUrl == null) insertStatement.bindNull(11); 
				else insertStatement.bindString(11, this.thumbUrl);
				if (this.url == null) insertStatement.bindNull(12); 
				else insertStatement.bindString(12, this.url);
				insertStatement.bindLong(13, this.createdDate);
				logImageId = (int)insertStatement.executeInsert();
				insertStatement.clearBindings();				

				// executeInsert returns -1 on failure. Throwing leaves the transaction unmarked,
				// so it rolls back.
				if (logImageId == -1) {
					throw new DatabaseUnavailableException("insert logimage failed");
				}
				
				rc = true;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}	
		
		return rc;
	}

	public void setCreatedDate(long value) {
		createdDate = value;
	}
	
	public void setDescription(String desc) {
		this.description = desc;
	}

	/**
	 * Also picks the dated folder 1000000 + year*100 + month, where Calendar counts months from 0.
	 * All images given a guid in the same month therefore share one folder under their owner type.
	 */
	public void setGuid(String guid) {
		this.guid = guid;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		this.folder = 1000000 + cal.get(Calendar.YEAR) * 100
				+ cal.get(Calendar.MONTH);
		
	}

	/**
	 * When both networkAccess and allowDownload permit it, the primary download is started and the
	 * image is loaded, with another download attempt if the file is still missing. A valid image
	 * is then written in all three sizes by saveImages. Otherwise the method falls back to setUrl.
	 */
	public void setUrlWithImage(final MainApplication ctx, final String value, boolean networkAccess) {
		if (networkAccess && allowDownload) {
			this.url = value;
			String filetype = FileUtil.getFileExtension(value);
			filename1 = guid + "_1" + filetype;
			download(null, value, getImageDir(), filename1, type, false, false);
			BitmapWrapper image = getPrimaryImage(networkAccess);
			if (image != null && image.isValid()) {
				saveImages(image);
			}
		} else {
			setUrl(ctx, networkAccess, value);
		}
	}

	/**
	 * Builds all three names from the guid and the source's extension, then saves the same wrapper
	 * three times, largest first: 800 at quality 80, 480 at quality 80 and 100 at quality 70. A
	 * failed write is logged, and the remaining sizes are skipped.
	 */
	public void saveImages(BitmapWrapper image) {
		try {
			if (image != null && image.isValid()) {
				String filetype = FileUtil.getFileExtension(image.getSourceName());
				filename1 = guid + "_1" + filetype;
				filename2 = guid + "_2" + filetype;
				filename3 = guid + "_3" + filetype;
				image.scaleDownTo(800);
				image.save((getImageDir() + filename1), 80);
				image.scaleDownTo(480);
				image.save((getImageDir() + filename2), 80);
				image.scaleDownTo(100);
				image.save((getImageDir() + filename3), 70);
			}
		} catch (IOException ex) {
			DebugLog.logException(this, ex);
		}
	}

	/**
	 * The file name is reset, and a download may start, when the URL is new or changed or its file
	 * is missing. The URL itself is stored in every case.
	 */
	public void setMobileUrl(final MainApplication ctx, boolean download, final String value) {
		if (mobileUrl == null || !mobileUrl.equals(value) || !hasSecondaryFile()) {
			String filetype = FileUtil.getFileExtension(value);
			filename2 = guid + "_2" + filetype;
			if (download && allowDownload) {
				download(ctx, value, getImageDir(), filename2, type, true, false);
			}
		}
		this.mobileUrl = value;
	}

	public void setName(String name) {
		this.name = name;
	}

	void setLogId(int logId) {
		this.logId = logId;
	}

	public void setThumbUrl(final MainApplication ctx, boolean download, final String value) {
		if (thumbUrl == null || !thumbUrl.equals(value) || !hasTertiaryFile()) {
			String filetype = FileUtil.getFileExtension(value);
			filename3 = guid + "_3" + filetype;
			if (download && allowDownload) {
				download(ctx, value, getImageDir(), filename3, type, true, false);
			}
		}
		this.thumbUrl = value;
	}
	
	public void setUrl(final MainApplication ctx, boolean download, final String value) {

		if (url == null || !url.equals(value) || !hasPrimaryFile()) {
			String filetype = FileUtil.getFileExtension(value);
			filename1 = guid + "_1" + filetype;
			if (download && allowDownload) {
				download(ctx, value, getImageDir(), filename1, type, true, false);
			}
		}
		this.url = value;
	}

	/**
	 * The row and the files are removed inside one transaction; the files go before
	 * setTransactionSuccessful is called.
	 */
	public void delete(DatabaseWrapper db) {
		db.beginTransaction();
		try {
			db.delete("logimage", "logimage_id=?", new String[] { Integer.toString(logImageId)});
			deleteFiles();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Each of the three files is deleted only when it exists, and the result of delete is not
	 * checked.
	 */
	public void deleteFiles() {
		File f = new File(getImageDir() + filename1);
		if (f.exists())
			f.delete();

		f = new File(getImageDir() + filename2);
		if (f.exists())
			f.delete();

		f = new File(getImageDir() + filename3);
		if (f.exists())
			f.delete();
	}
	
	public boolean hasPrimaryFile() {
		return fileExists(filename1);
	}

	@Override
	public boolean equals(Object obj) {
		// Two images are equal when their guids match, whatever their owner type.
		return (this == obj) || (obj instanceof LogImage ? this.guid.equals(((LogImage<?>)obj).guid) : false);  
	}
	
	boolean hasSecondaryFile() {
		return fileExists(filename2);
	}
	
	boolean hasTertiaryFile() {
		return fileExists(filename3);
	}

	T getById(DatabaseWrapper db, int logImageId) {
		ArrayList<T> arr = queryImages(db, "logimage_id = ?", null, new String[]{Integer.toString(logImageId)}, 0);
		if (arr.size() == 0) return null;
		return arr.get(0);
	}

	/**
	 * Also filters on this object's type ordinal, so a subclass lists only rows of its own owner
	 * type for that log id, ordered by id.
	 */
	ArrayList<T> getByLogId(DatabaseWrapper db, int id, int limit) {
		return queryImages(db, "log_id = ? and type = ?", "logimage_id", new String[] { Integer.toString(id), Integer.toString(this.type.ordinal())}, limit);
	}

	public long getCreatedDate() {
		return createdDate;
	}
	
	/**
	 * Strips HTML from the stored description, treating null as an empty string.
	 */
	public String getDescription() {
		return HtmlCompat.fromHtml(description == null 
				? "" 
				: description, 0).toString();
	}

	public String getPrimaryPath() {
		return getImageDir() + filename1;
	}
	
	String getSecondaryPath() {
		return getImageDir() + filename2;
	}

	public String getGuid() {
		return guid;
	}

	public String getUrl() {
		return url;
	}

	public BitmapWrapper getPrimaryImage(boolean downloadItem) {
		return loadImage(url, filename1, downloadItem);
	}

	public int getLogImageId() {
		return logImageId;
	}

	/**
	 * Passed to loadScaledFile on every load. It is static, so a change affects all images.
	 */
	static int bufferSize = 1024;

	/**
	 * Only the medium image is kept in memory. A null result is not kept, so the next call tries
	 * again.
	 */
	public BitmapWrapper getSecondaryImage(boolean downloadItem) {
		if (this.cachedImage != null) 
			return this.cachedImage;
		
		this.cachedImage = loadImage(mobileUrl, filename2, downloadItem);
		return this.cachedImage;
	}

	/**
	 * false drops the kept image, so the next getSecondaryImage call loads it again; true loads it
	 * from the stored file now, without download.
	 */
	public void setLoaded(boolean loaded) {
		if (loaded)
			getSecondaryImage(false);
		else
			this.cachedImage = null;
	}

	/**
	 * Local file URI for the medium image if its file exists, otherwise mobileUrl.
	 */
	String getSecondaryUri(MainApplication ctx, boolean allowDownload) {
		return resolveUri(ctx, allowDownload, mobileUrl, filename2);
	}

	public String getName() {
		return HtmlCompat.fromHtml(name == null 
				? "" 
				: name, 0).toString();
	}

	/**
	 * Unlike the medium image, the thumbnail is loaded anew on each call.
	 */
	public BitmapWrapper getTertiaryImage(boolean downloadItem) {
		return loadImage(thumbUrl, filename3, downloadItem);
	}

	String getTertiaryUri(MainApplication ctx, boolean allowDownload) {
		return resolveUri(ctx, allowDownload, thumbUrl, filename3);
	}

}
