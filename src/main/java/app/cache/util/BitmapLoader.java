package app.cache.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static helpers decode without caching. Instance methods go through the shared cache and lock,
 * and resource ids (as text) and asset paths share one key space.
 */
public class BitmapLoader {

    /**
     * La mappa che svolge il ruolo di cache
     */
    private final LruCache<String, BitmapWrapper> cache = new LruCache<>(0);


    /**
     * Restituisce un bitmap da un asset
     *
     * @param context Il context
     * @param relativePath Il path relativo dell'asset
     * @return La bitmap
     * @throws IOException se l'asset non può essere aperto o letto
     */
    public static Bitmap loadAssetBitmap(final Context context, final String relativePath) throws IOException {

        final Bitmap bitmap;
        // Closing the buffered stream also closes the asset stream under it.
        final InputStream is = context.getAssets().open(relativePath);
        final BufferedInputStream bis = new BufferedInputStream(is);
        bitmap = BitmapFactory.decodeStream(bis);
        bis.close();

        return bitmap;
    }


    /**
     * Loads and scale an asset from assets to bitmap and return it.
     *
     * @param context  Android context
     * @param fullPath the relative path of the file in assets
     * @param scaleFactor an integer factor to scale the bitmap by
     * @return a bitmap with screen density normalized scaling
     * @throws IOException if the file is not found
     */
    public static Bitmap loadScaledAsset(final Context context, final String fullPath, final int scaleFactor) throws IOException {

        final InputStream is = context.getAssets().open(fullPath);
        final BufferedInputStream bis = new BufferedInputStream(is);
        final Bitmap originalBitmap = BitmapFactory.decodeStream(bis);
        bis.close();
        // Density is rounded up to a whole multiplier: 1.5 becomes 2 and 2.625 becomes 3. A 32x32
        // asset at scale 2 and density 2.625 comes out 192x192.
        final int screenDensity = (int) Math.ceil(context.getResources().getDisplayMetrics().density);
        // Filtering is off, so pixels are repeated rather than smoothed.
        return Bitmap.createScaledBitmap(originalBitmap,
                originalBitmap.getWidth() * scaleFactor * screenDensity,
                originalBitmap.getHeight() * scaleFactor * screenDensity, false);
    }


    public static Bitmap loadFileBitmap(final String path) throws IOException {
        final Bitmap bitmap;
        try (final FileInputStream is = new FileInputStream(path);
             final BufferedInputStream bis = new BufferedInputStream(is)) {
            bitmap = BitmapFactory.decodeStream(bis);
        }

        return bitmap;
    }


    /**
     * Loads and scale an asset from assets to drawable and return it.
     *
     * @param context  Android context
     * @param fullPath The relative path of the file in assets
     * @return a bitmap with screen density normalized scaling
     * @throws IOException if the file is not found
     */
    public static Drawable loadAssetDrawable(final Context context, final String fullPath) throws IOException {

        // A scale of 1 still applies the rounded screen density.
        return toScaledDrawable(context, fullPath, 1);
    }


    /**
     * Restituisce un drawable scalato
     *
     * @param context Il context
     * @param fullPath Il path relativo dell'asset
     * @param scaleFactor Il fattore di scala dell'asset
     * @return Il drawable
     */
    private static Drawable toScaledDrawable(final Context context, final String fullPath, final int scaleFactor) throws IOException {

        // crea una mappa da una bitmap
        final Bitmap bitmap = loadScaledAsset(context, fullPath, scaleFactor);

        // crea un drawable e lo restituisce
        return new BitmapDrawable(context.getResources(), bitmap);
    }


    public static void saveBitmap(Bitmap bm, String path) throws IOException {
        FileOutputStream fos = new FileOutputStream(path);
        // PNG is lossless, so the quality value of 100 does not change the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
    }


    /**
     * Thread synchronization for the shared cache
     */
    private final ReentrantLock lock = new ReentrantLock();


    /**
     * Svuota la cache
     */
    public void clear() {

        lock.lock();
        try {
            cache.evictAll();

        } finally {
            lock.unlock();
        }
    }

    /**
     * Restituisce una risorsa bitmap
     *
     * @param context Il context
     * @param resourceId L'id della risorsa
     * @return Il bitmap
     */
    public Bitmap getResourceBitmap(final Context context, final int resourceId) {

        // RGB_565 has no alpha channel, so transparent areas of the resource are not kept.
        return loadResourceBitmap(context, resourceId, Bitmap.Config.RGB_565);
    }

    /**
     * Restituisce una risorsa bitmap
     *
     * @param context Il context
     * @param resourceId L'id della risorsa
     * @param preferredConfig Il formato pixel
     * @return Il bitmap
     */
    public Bitmap loadResourceBitmap(final Context context, final int resourceId, final Bitmap.Config preferredConfig) {

        // The lock is held while decoding, so concurrent callers wait instead of decoding the same
        // id twice.
        lock.lock();
        try {
            // recupera l'id da utilizzare come hash
            final String assetName = resourceId + "_" + preferredConfig;

            // verifica se presente nella cache
            if (cache.containsKey(assetName)) {
                // A recycled bitmap is never returned. It is decoded again below and its entry is
                // replaced.
                final BitmapWrapper bitmap = cache.get(assetName);
                if (!bitmap.getBitmap().isRecycled()) {
                    return bitmap.getBitmap();
                }
            }

            // opzioni di decodifica
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The config is only a preference, and the decoder may choose another format.
            options.inPreferredConfig = preferredConfig;

            // crea una mappa da una risorsa
            final Bitmap  bitmap = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), resourceId, options);

            // crea il wrapper di gestione
            final BitmapWrapper wrapper = new BitmapWrapper();

            // imposta la bitmap nel wrapper
            wrapper.replaceBitmap(bitmap);

            // e lo inserisce nella cache
            cache.put(assetName, wrapper);

            return bitmap;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Restituisce un asset scalato
     *
     * @param context Il context
     * @param assetName Il nome dell'asset
     * @param scaleFactor Il fattore di scala
     * @return Il bitmap, o null se l'asset non esiste
     */
    public Bitmap getScaledAsset(final Context context, final String assetName, final int scaleFactor) throws IOException {

        // Same lookup as loadResourceBitmap, but the key is the asset path exactly as given plus
        // the scale factor.
        final String cacheKey = assetName + "@" + scaleFactor;
        lock.lock();
        try {
            // verifica se presente nella cache
            if (cache.containsKey(cacheKey)) {
                final BitmapWrapper bitmap = cache.get(cacheKey);
                if (!bitmap.getBitmap().isRecycled()) {
                    return bitmap.getBitmap();
                }
            }

            // restituisce il fattore di densità dello schermo
            final int screenDensity = (int) Math.ceil(context.getResources().getDisplayMetrics().density);

            // crea una mappa da un asset
            final Bitmap bitmap;
            final InputStream is = context.getAssets().open(assetName);
            final BufferedInputStream bis = new BufferedInputStream(is);
            final Bitmap originalBitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            bitmap = Bitmap.createScaledBitmap(originalBitmap,
                    originalBitmap.getWidth() * scaleFactor * screenDensity,
                    originalBitmap.getHeight() * scaleFactor * screenDensity, false);

            // crea il wrapper di gestione
            final BitmapWrapper wrapper = new BitmapWrapper();

            // imposta la bitmap nel wrapper
            wrapper.replaceBitmap(bitmap);

            // e lo inserisce nella cache
            cache.put(cacheKey, wrapper);

            return bitmap;

        } catch (final FileNotFoundException ignored) {}

        finally {
            lock.unlock();
        }

        // Reached only when the asset does not exist. Other IOExceptions reach the caller after
        // the lock is released.
        return null;
    }
}
