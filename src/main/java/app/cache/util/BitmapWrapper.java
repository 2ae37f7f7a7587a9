/*
 * Wraps one Android bitmap and loads it from a file, an app resource or an HTTP URL, optionally on
 * a background thread with a timeout. When a wrapper is reusable, its bitmaps are decoded as
 * mutable. On release they go into a shared static pool, and a later decode of the same final size
 * can write into one of them through inBitmap. Each replacement of the held bitmap goes through
 * start2, which either pools or recycles the old one. The wrapper can also scale, rotate, draw,
 * compress or save the bitmap it holds.
 */
package app.cache.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.os.Build;
import android.util.Log;

import app.cache.model2.Recyclable;
import app.cache.model2.ResultTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BitmapWrapper implements Recyclable, ResultTask<BitmapWrapper> {
	
	/**
	 * Upper bound on the pool size; releaseBitmap recycles instead of pooling once the list holds
	 * this many.
	 */
	private static int maxPoolSize = 100;
	/*
	 * Pool of mutable bitmaps that can be reused through inBitmap.
	 */
	private static final ArrayList<Bitmap> reusableBitmaps = new ArrayList<Bitmap>(maxPoolSize);		
	/**
	 * The static task pools are built before any wrapper exists, each from a prototype task and
	 * the count 3.
	 */
	private static final ObjectPool<FileLoadTask> fileTaskPool = new ObjectPool<FileLoadTask>(new FileLoadTask(), 3);
	private static final ObjectPool<UrlLoadTask> urlTaskPool = new ObjectPool<UrlLoadTask>(new UrlLoadTask(), 3);
	private static BitmapWrapper sharedWrapper = null;
	private static BitmapWrapper sharedWrapperAlt = null;
	/**
	 * Statistics counters that are only incremented in this class; they are not synchronized
	 * across threads.
	 */
	private static int reuseCount = 0;
	private static int decodeCount = 0;
	private static int recycleCount = 0;
	private static int pooledCount = 0;

	private String sourceName;
	/**
	 * One options object is shared by every decode on this wrapper, so flags such as inSampleSize,
	 * inMutable and inBitmap carry over from one call to the next unless a method resets them.
	 */
	private final BitmapFactory.Options decodeOptions;
	private Bitmap.CompressFormat format;
	private Bitmap bitmap;
	/**
	 * When true, bitmaps are decoded mutable and handed back to the shared pool instead of being
	 * recycled.
	 */
	private final boolean reusable;
	
	/**
	 * Background file-load thread. It stays set after a timed-out wait so that a later call can
	 * join it again.
	 */
	private Thread loader;
	private String pendingPath;
	/**
	 * Written by FileLoadTask on the loader thread and read only after the thread has been joined.
	 */
	private boolean loaded;
	private boolean urlLoaded;
	private HttpURLConnection connection;
	
	
	public BitmapWrapper() {
		this(null, false, false);
	}

	
	public BitmapWrapper(Bitmap bm) {
		this(bm, false, false);
	}

	
	public BitmapWrapper(boolean reuse) {
		this(null, reuse, true);
	}

	
	public BitmapWrapper(Bitmap bm, boolean reuse, boolean tempStorage) {
		bitmap = bm;
		format = Bitmap.CompressFormat.PNG;
		decodeOptions = new BitmapFactory.Options();
		if (tempStorage)
			decodeOptions.inTempStorage = new byte[16 * 1024];
		reusable = reuse;
	}
	
	
	/**
	 * The pool is searched for a bitmap of exactly the size the decode will produce. For example,
	 * outWidth 1024 with inSampleSize 2 needs width 512. A match is removed from the pool so that
	 * no two decodes write into it. Returns null if there is no match.
	 */
	private static Bitmap takeReusableBitmap(final BitmapFactory.Options decodeOptions) {
		synchronized (reusableBitmaps) {
			int width = decodeOptions.outWidth / decodeOptions.inSampleSize;
			int height = decodeOptions.outHeight / decodeOptions.inSampleSize;
			Bitmap result = null;
			for (Bitmap rb : reusableBitmaps) {
				if (rb.getWidth() == width && rb.getHeight() == height) {
					result = rb;
					break;
				}
			}
			if (result == null)
				return null;
			reusableBitmaps.remove(result);
			reuseCount++;
			return result;			
		}
	}
	
	
	private static void releaseBitmap(final Bitmap bitmap) {
		synchronized (reusableBitmaps) {
			if (bitmap.isRecycled())
				return;
			// Immutable bitmaps and bitmaps with no config can't serve as inBitmap targets, so
			// they are recycled, as is anything once the pool is full.
			if (!bitmap.isMutable() || bitmap.getConfig() == null || reusableBitmaps.size() >= maxPoolSize) {
				bitmap.recycle();
				recycleCount++;
			} else {
				reusableBitmaps.add(bitmap);
				pooledCount++;
			}
		}
	}
	
	
	@SuppressLint("NewApi")
	private void scaleBitmap(int width, int height, boolean filter) {
		Bitmap prevBitmap = bitmap;
		bitmap = Bitmap.createScaledBitmap(prevBitmap, width, height, filter);
		// createScaledBitmap may hand back the source itself when the size is unchanged. The
		// generation ids are then equal, which keeps the bitmap now in use from being recycled.
		if (bitmap.getGenerationId() != prevBitmap.getGenerationId()) {
			if (!prevBitmap.isRecycled()) {
				prevBitmap.recycle();
				recycleCount++;
			}
		}
		if (bitmap != null)
			decodeCount++;		
	}
	
	
	private void setSource(Bitmap bitmap, String path) {
		// The old bitmap is released only when it differs from the new one, so passing the current
		// bitmap back in does not free it.
		if (this.bitmap != null && !this.bitmap.equals(bitmap))
			start2();
		this.bitmap = bitmap;
		sourceName = path;
		// The match is case-sensitive, so ".PNG" or ".jpg" both fall to JPEG. path must not be
		// null.
		if (path.endsWith(".png") || path.endsWith(".gif"))
			format = Bitmap.CompressFormat.PNG;
		else
			format = Bitmap.CompressFormat.JPEG;
	}
	
	
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Sampling happens only when both dimensions exceed the request. Example: 4000x3000
	    // against 1000x1000 gives widthRatio 4 and heightRatio 3, so the result is 3.
	    if (height > reqHeight && width > reqWidth) {
	        // Calculate ratios of height and width to requested height and width
	        final int heightRatio = (int)Math.floor((float)height / (float)reqHeight);
	        final int widthRatio = (int)Math.floor((float)width / (float)reqWidth);

	        // Choose the smallest ratio as inSampleSize value to guarantee a final image with both dimensions larger than or equal to the requested height and width.
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	        
	    }

	    return inSampleSize;
	}
	
	/**
	 * Shared wrappers are released before the pool is emptied, because releasing a reusable
	 * wrapper can add its bitmap back into the pool.
	 */
	public static void clearCaches() {
		releasePendingWrapper();
		releasePendingWrapperAlt();
		clearReusableBitmaps();
	}
	

	private static void clearReusableBitmaps() {
		synchronized (reusableBitmaps) {
			for (Bitmap rb : reusableBitmaps) {
				rb.recycle();
				recycleCount++;
			}
			DebugLog.logMessage("[BitmapWrapper] clearReusableCache recycle " + reusableBitmaps.size());
			reusableBitmaps.clear();
		}
	}


	private static void releasePendingWrapper() {
		if (sharedWrapper != null) {
			sharedWrapper.start2();
			sharedWrapper = null;
		}		
	}

	private static void releasePendingWrapperAlt() {
		if (sharedWrapperAlt != null) {
			sharedWrapperAlt.start2();
			sharedWrapperAlt = null;
		}		
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static boolean decodeFile(final BitmapWrapper wrapper, final String path) {
		Bitmap bitmap = null;
		// The old bitmap is released before decoding, so a failed decode leaves the wrapper empty.
		// It also means setSource later finds no bitmap to release.
		wrapper.start2();
		wrapper.decodeOptions.inSampleSize = 1;
		wrapper.decodeOptions.inMutable = wrapper.reusable;
		wrapper.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		if (wrapper.reusable) {
			try {
				wrapper.decodeOptions.inBitmap = null;
				// A bounds-only pass fills outWidth and outHeight, which takeReusableBitmap needs
				// in order to pick a pool bitmap of matching size.
				wrapper.decodeOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, wrapper.decodeOptions);
				bitmap = takeReusableBitmap(wrapper.decodeOptions);
				if (bitmap != null) {
					wrapper.decodeOptions.inBitmap = bitmap;
					wrapper.decodeOptions.inJustDecodeBounds = false;
					Bitmap bm = BitmapFactory.decodeFile(path, wrapper.decodeOptions);
					// If the decoder returned a different bitmap, or none at all, the borrowed
					// pool bitmap was not used and is handed back.
					if (bm == null || !bm.equals(bitmap)) {
						releaseBitmap(bitmap);
						bitmap = bm;
						if (bitmap != null)
							decodeCount++;
					} else {
						bitmap = bm;
					}
				}
			} catch (Exception e) { DebugLog.logError(wrapper, "decodeFile 1", e);
				if (bitmap != null) {
					releaseBitmap(bitmap);
					bitmap = null;
				}
			}
		}
		// Fallback plain decode, used when the wrapper is not reusable, no pool bitmap matched, or
		// reuse threw.
		if (bitmap == null) {
			try {
				wrapper.decodeOptions.inBitmap = null;
				wrapper.decodeOptions.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path, wrapper.decodeOptions);
				if (bitmap != null)
					decodeCount++;
			} catch (Exception e) { DebugLog.logError(wrapper, "[BitmapWrapper] decodeFile 2", e);
			}
		}
		if (bitmap == null)
			return false;
		wrapper.setSource(bitmap, path);
		return true;
	}
	
	
	@SuppressLint("NewApi")
	private static boolean decodeUrl(final BitmapWrapper wrapper, String path, int timeoutMillis) {
		boolean loaded = false;
		// Locking on the wrapper keeps two URL loads from sharing its connection and decode
		// options at the same time.
		synchronized (wrapper) {
			// Tag the network traffic of this thread for the traffic stats
			TrafficStats.setThreadStatsTag(12345);
			wrapper.start2();
			try {
				URL url = new URL(path);
				// Rebuilding through the multi-argument URI constructor quotes characters that are
				// illegal in a URL before the connection is opened.
				URI uri = new URI(url.getProtocol(), url.getUserInfo(),
				        url.getHost(), url.getPort(), url.getPath(),
				        url.getQuery(), url.getRef());
				url = new URL(uri.toString());
				Set<String> visited = new HashSet<>();
				// Only 301 and 302 are followed, by hand, with the Location header resolved
				// against the current URL. Each target goes into visited, so a target seen twice
				// ends the load with an IOException.
				while (true) {
			        wrapper.connection = (HttpURLConnection) url.openConnection();
			        wrapper.connection.setReadTimeout(timeoutMillis /* milliseconds */);
			        wrapper.connection.setConnectTimeout(timeoutMillis /* milliseconds */);
			        wrapper.connection.setInstanceFollowRedirects(false);
			        int rc = wrapper.connection.getResponseCode();
			        if (rc == HttpURLConnection.HTTP_MOVED_PERM || rc == HttpURLConnection.HTTP_MOVED_TEMP) {
			           String relativePath = wrapper.connection.getHeaderField("Location");
			           URL base = new URL(url.toString());
			           url = new URL(base, relativePath);
			           path = url.toExternalForm();
			           if (!visited.add(path)) {
			               wrapper.connection.disconnect();
			               throw new IOException("Redirect loop at " + path);
			           }
			           continue;			        
			        } else 
			        	break;
				}

				try {
			        wrapper.connection.connect();
			        InputStream is = wrapper.connection.getInputStream();
					int streamByteCount = 10 * 1024;
			        BufferedInputStream bis = new BufferedInputStream(is, streamByteCount);
					wrapper.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					wrapper.decodeOptions.inSampleSize = 1;
					try {
						Bitmap bitmap = null;
						if (wrapper.reusable) {
							try {
								// The mark covers the whole stream so the bounds pass can be
								// rewound and the same bytes decoded again. BufferedInputStream
								// supports mark, so the check passes here.
								if (bis.markSupported())
						            bis.mark(Integer.MAX_VALUE);
								wrapper.decodeOptions.inBitmap = null;
								wrapper.decodeOptions.inJustDecodeBounds = true;
								BitmapFactory.decodeStream(bis, null, wrapper.decodeOptions);
								if (bis.markSupported()) 
									bis.reset();	
								bitmap = takeReusableBitmap(wrapper.decodeOptions);
								if (bitmap != null) {
									wrapper.decodeOptions.inBitmap = bitmap;
									wrapper.decodeOptions.inJustDecodeBounds = false;
									Bitmap bm = BitmapFactory.decodeStream(bis, null, wrapper.decodeOptions);
									if (bm == null || !bm.equals(bitmap)) {
										releaseBitmap(bitmap);
										bitmap = bm;
										if (bitmap != null)
											decodeCount++;
									} else {
										bitmap = bm;
									}
								}
							} catch (Exception e) { DebugLog.logError(wrapper, "decodeUrl 1", e);
								if (bitmap != null) {
									releaseBitmap(bitmap);
									bitmap = null;
								}
							}
						}
						if (bitmap == null) {
							wrapper.decodeOptions.inBitmap = null;
							wrapper.decodeOptions.inJustDecodeBounds = false;
							bitmap = BitmapFactory.decodeStream(bis, null, wrapper.decodeOptions);
							if (bitmap != null)
								decodeCount++;
						}
						if (bitmap != null) {
							// replaceBitmap also sets the format to PNG, whatever the URL's
							// extension.
							wrapper.replaceBitmap(bitmap);
							loaded = true;
						}
					} catch (Exception e) { DebugLog.logError(wrapper, "decodeUrl 1", e);
					} finally {
						bis.close();
						is.close();
					}
				} finally {
					// The connection is always disconnected and cleared, whether decoding
					// succeeded or failed.
					if (wrapper.connection != null) {
						wrapper.connection.disconnect();
						wrapper.connection = null;			
					}
				}
			} catch (Exception e) { 
				DebugLog.logError(wrapper, "decodeUrl", e);
				// Failures anywhere in the load are logged, not thrown; the caller only sees
				// false.
				wrapper.connection = null;
			}
		}
		return loaded;
	}
	
	
	public void draw(Canvas g, Rect start, Rect end, Paint paint) {
		if (bitmap != null && !bitmap.isRecycled())
			g.drawBitmap(bitmap, start, end, paint);
	}
	
	
	public Bitmap getBitmap() {
		// A recycled bitmap is replaced by a blank one of the current dimensions through
		// ensureBitmap, so the old pixels are gone. Returns null if nothing was ever loaded.
		if (bitmap != null && bitmap.isRecycled())
			ensureBitmap(getWidth(), getHeight());
		return bitmap;
	}
	

	public byte[] compressToBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 100 is passed; PNG is lossless and ignores the quality value. A bitmap must be
		// loaded first.
		bitmap.compress(format, 100, bos);
		return bos.toByteArray();
	}
		
	
	public String getSourceName() {
		return sourceName;
	}
	
	
	public int getHeight() {
		return bitmap.getHeight();
	}
	
	
	public int getWidth() {
		return bitmap.getWidth();
	}
	
	
	/**
	 * Example: a 400x300 bitmap fit to 200x100 has the same orientation, so no rotation. With
	 * cropFill, ratio = 200/400 = 0.5, giving 200x150, which covers the target. Without it, ratio
	 * = 100/300, giving 133x100, which fits inside.
	 */
	public void scaleToFit(int width, int height, boolean cropFill) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float aspect = ((float)w)/bitmap.getHeight();
		float targetAspect = ((float)width)/height;
		// If relative portrait/landscape is not the same then rotate image
		if ((aspect >= 1 && targetAspect < 1) || (aspect < 1 && targetAspect >=1)) {
			rotate(90);
			w = bitmap.getWidth();
			h = bitmap.getHeight();
		}
		double ratio;
		if (cropFill)
			ratio = ((double)Math.max(width, height))/Math.max(w, h);
		else
			ratio = ((double)Math.min(width, height))/Math.min(w, h);
		w = (int)(w * ratio);
		h = (int)(h * ratio);
		scaleBitmap(w, h, true);
	}
	
	
	public void scaleDownTo(int constraint) {
		double ratio;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Only shrinks. Example: 2000x1000 with constraint 500 gives ratio 0.25 and a result of
		// 500x250; an image already within 500 is left untouched.
		if (w > constraint || h > constraint) {
			ratio = ((double)constraint)/Math.max(w, h);
			w = (int)(w * ratio);
			h = (int)(h * ratio);
			scaleBitmap(w, h, true);
		}
	}
	
	@SuppressLint("NewApi")
	public void rotate(int degrees) {
		Bitmap prevBitmap = bitmap;
		// Always rotates by 90 degrees
		Matrix matrix = new Matrix();  
		matrix.setRotate(90);  
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);  
		// Frees the source only when createBitmap produced a new bitmap.
		if (bitmap.getGenerationId() != prevBitmap.getGenerationId()) {
			if (!prevBitmap.isRecycled()) {
				prevBitmap.recycle();
				recycleCount++;
			}
		}
		if (bitmap != null)
			decodeCount++;
	}
	
	
	public void save(String path, int imageQuality) throws IOException {
		// The path is recorded as the source before the write, even if compressing fails. A failed
		// compress is only logged.
		sourceName = path;
		FileOutputStream outStream = new FileOutputStream(path);
		if (!bitmap.compress(format, imageQuality, outStream)) {
			Log.i("TidyApp", "Failed to save bitmap to " + path);
		}
		outStream.flush();
		outStream.close();
	}
	
	
	/**
	 * Replaces the current bitmap, releasing the old one, and sets the format to PNG.
	 */
	public void replaceBitmap(Bitmap b) {
		// The equality check stops the bitmap that is being installed from being released.
		if (bitmap != null && !bitmap.equals(b))
			start2();
		bitmap = b;
		format = Bitmap.CompressFormat.PNG;
	}	

	
	public void setSourceName(String path) {
		sourceName = path;
	}
	
	@Override
	public void recycle() {
		finish();
	}

	@Override
	public void start2() {
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				if (reusable) {
					releaseBitmap(bitmap);
				} else {
					bitmap.recycle();
					recycleCount++;
				}
			}
			bitmap = null;
		}
	}
	
	@Override
	public void finish() {
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				if (reusable) {
					releaseBitmap(bitmap);
				} else {
					bitmap.recycle();
					recycleCount++;
				}
			}
			bitmap = null;
		}
		// Interrupting the loader does not wait for it; the task may still finish and write to
		// this wrapper.
		if (loader != null) {
			if (loader.isAlive())
				loader.interrupt();
			loader = null;
		}
		format = Bitmap.CompressFormat.PNG;
	}


	public boolean isValid() {
		return bitmap != null && !bitmap.isRecycled();
		
	}	

	
	/**
	 * Returns the internal bitmap if it has the given size, else recreates the bitmap in memory.
	 */
	public Bitmap ensureBitmap(int width, int height) {
		// Width and height are written into the decode options so that takeReusableBitmap, with
		// inSampleSize 1, searches for exactly width x height. A pooled bitmap keeps its old
		// pixels, which are not cleared here.
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
			start2();
			decodeOptions.outWidth = width;
			decodeOptions.outHeight = height;
			decodeOptions.inSampleSize = 1;
			Bitmap b = takeReusableBitmap(decodeOptions);
			if (b == null) {
				b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				if (b != null)
					decodeCount++;
			}
			replaceBitmap(b);
		}
		return bitmap;
	}

	
	@Override
	public BitmapWrapper take() {
		// The new wrapper copies only the reusable flag. This constructor also gives it a decoder
		// scratch buffer.
		return new BitmapWrapper(reusable);
	}
	
	
	public boolean load(String path) {
		// Waits with no time limit only when a background load of this same path is still pending;
		// otherwise it decodes on the calling thread.
		if (loader != null && path.equals(pendingPath))
			return loadWithTimeout(path, 0);
		else
			return decodeFile(this, path);
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean loadWithTimeout(final String path, final long timeout) {
		if (loader == null) {
			// A zero timeout with no loader running decodes synchronously instead of starting a
			// thread.
			if (timeout == 0) {
				return decodeFile(this, path);
			} else {
				pendingPath = path;
				loaded = false;
				FileLoadTask loadTask = fileTaskPool.take();
				loadTask.prepare(this, path);
				loader = new Thread(loadTask);
				loader.start();
			}
		}
		if (timeout == 0) {
			// Interrupts are swallowed so that the wait lasts until the loader thread has ended.
			while (loader.isAlive()) {
				try {
					loader.join();
				} catch (InterruptedException e) {
				}
			}
			loader = null;
			return loaded;
		}
		long startTime = System.currentTimeMillis();
		while (true) {
			try {
				// The remaining time is recomputed after each wake-up. For example, with timeout
				// 500, an interrupt at 200 ms leads to a join of about 300 ms.
				long millis = timeout - (System.currentTimeMillis() - startTime);
				if (millis > 0)
					loader.join(millis);
			} catch (InterruptedException e) {
			} 
			if (System.currentTimeMillis() > startTime + timeout) {
				// A still-running loader yields false and is kept, so calling again with the same
				// path goes on waiting for it.
				if (loader.isAlive()) {
					return false;
				} else {
					loader = null;
					return loaded;
				}
			}
		}	
	}

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean loadScaledFile(String path, int maxSize) {
		decodeOptions.inBitmap = null;
		decodeOptions.inJustDecodeBounds = true;

		// Decode dimensions
        BitmapFactory.decodeFile(path, decodeOptions);	 
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		// Integer sample size from the larger side. Example: 4000x3000 with maxSize 1000 gives 4.
		// If maxSize is larger than both sides the result is 0, which the decoder treats like 1. A
		// maxSize of 0 throws ArithmeticException.
		int scaleSize = Math.max(decodeOptions.outWidth, decodeOptions.outHeight) / maxSize;

        decodeOptions.inSampleSize = scaleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOptions);	
        if (bitmap == null)
        	return false;				
        decodeCount++;
		setSource(bitmap, path);
	    return true;
	}


	/**
	 * Loads image from the resource file.
	 */
	public boolean loadResource(Context context, int resId, Bitmap.Config pref) {
		// Passing 0 for both limits turns scaling off, since scaling requires both to be positive.
		return loadResourceScaled(context, resId, pref, 0, 0);
	}	

	/**
	 * Loads image from the resource file with constraints for scaling. Both width and height constraints must be set. 
	 * The smallest ratio of width/height relative to maxWidth/maxHeight will be used to scale down the image if necessary.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean loadResourceScaled(Context context, int resId, Bitmap.Config pref, int maxWidth, int maxHeight) {			
		Bitmap bitmap = null;
		start2();
		decodeOptions.inSampleSize = 1;
		decodeOptions.inMutable = reusable;
		decodeOptions.inPreferredConfig = pref;
		// Resources come from the application context, so the wrapper does not keep a reference to
		// an Activity.
		Resources res = context.getApplicationContext().getResources();
		if (reusable) {
			try {
				decodeOptions.inBitmap = null;
				decodeOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(res, resId, decodeOptions);
				if (maxWidth > 0 && maxHeight > 0)
					decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions, maxWidth, maxHeight);
				bitmap = takeReusableBitmap(decodeOptions);
				if (bitmap != null) {
					decodeOptions.inBitmap = bitmap;
					decodeOptions.inJustDecodeBounds = false;
					Bitmap bm = BitmapFactory.decodeResource(res, resId, decodeOptions);
					if (bm == null || !bm.equals(bitmap)) {
						releaseBitmap(bitmap);
						bitmap = bm;
						if (bitmap != null)
							decodeCount++;
					} else {
						bitmap = bm;
					}
				}
			} catch (IllegalArgumentException e) {DebugLog.logError(this, "[decodeResource]", e);
				if (bitmap != null) {
					releaseBitmap(bitmap);
					bitmap = null;
				}
			}
			if (bitmap == null)
				start2();
		}
		
		if (bitmap == null) {
			decodeOptions.inBitmap = null;
			// The reusable branch has already computed inSampleSize, so the bounds pass is
			// repeated only for wrappers that are not reusable.
			if (!reusable && maxWidth > 0 && maxHeight > 0) {
				decodeOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(res, resId, decodeOptions);
				decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions, maxWidth, maxHeight);
			}
			decodeOptions.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeResource(res, resId, decodeOptions);
			if (bitmap != null)
				decodeCount++;
		}
		if (bitmap == null)
			return false;
		replaceBitmap(bitmap);
		return true;
	}


	private static class FileLoadTask implements Runnable, ResultTask<FileLoadTask> {

		private BitmapWrapper wrapper;
		private String path;
		
		@Override
		public void run() {
			try {
				// The result is stored on the wrapper, where loadWithTimeout reads it after
				// joining this thread.
				wrapper.loaded = decodeFile(wrapper, path);
			} catch (Throwable e) { 
				DebugLog.logError(this, "run", e);
			} finally {
				// Clearing pendingPath in finally means a later load of the same path decodes
				// afresh instead of waiting on this thread.
				wrapper.pendingPath = null;
				fileTaskPool.release(this);
			}
		}

		public void prepare(BitmapWrapper wrapper, String path) {
			this.wrapper = wrapper;
			this.path = path;
		}

		@Override
		public FileLoadTask take() {
			return new FileLoadTask();
		}

		@Override
		public void start2() {
		}

		@Override
		public void finish() {			
		}
	}	

	
	private static class UrlLoadTask implements Runnable, ResultTask<UrlLoadTask> {

		private BitmapWrapper wrapper;
		private String path;
		private int timeout;
		
		@Override
		public void run() {
			try {
				// The result goes into urlLoaded; the task reads wrapper, path and timeout from
				// its fields.
				wrapper.urlLoaded = decodeUrl(wrapper, path, timeout);
			} catch (Throwable e) { 
				DebugLog.logError(this, "run", e);
			} finally {
				urlTaskPool.release(this);
			}
		}

		@Override
		public UrlLoadTask take() {
			return new UrlLoadTask();
		}

		@Override
		public void start2() {
		}

		@Override
		public void finish() {			
		}
	}	
}
