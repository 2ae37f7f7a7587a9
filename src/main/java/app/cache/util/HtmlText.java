/*
 * Renders HTML strings into TextViews and turns the sources of img tags into drawables. applyHtml
 * either parses at once on the calling thread or hands the work to HtmlLoadTask. That task shows
 * an hourglass placeholder, parses on a worker thread and sets the result back on the UI thread
 * through the activity. Parsing uses an HtmlText instance as the image getter: each image is
 * loaded from assets or downloaded, scaled by screen density, and kept in a small static cache
 * that all instances share.
 */
package app.cache.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.velnefen.velnefen.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class HtmlText implements Html.ImageGetter {

    /**
     * Static, so drawables are reused across every HtmlText and TextView. Keys are asset paths
     * without the prefix, or full remote sources, and at most 10 entries are kept; a cache hit
     * returns the same Drawable object each time.
     */
    private final static LruCache<String, Drawable> drawableCache = new LruCache<>(10);
    private final Context context;
    private final float density;

    public static void setHtml(final Activity activity, final TextView textView, final String html) {

        // Always asynchronous, with the placeholder shown and links made clickable.
        HtmlText.setHtmlAsync(activity, textView, html, false, true);
    }

    private static void setHtmlAsync(final Activity activity, final TextView textView, final String html, final boolean loadingImage, final boolean setClickable) {

        HtmlText.applyHtml(activity, textView, html, loadingImage, setClickable, true);
    }

    public static void applyHtml(final Activity activity, final TextView pTextView, final String pText, final boolean pLoadingImage, final boolean pSetClickable,
                                 final boolean pLater) {

        // With pLater, the activity passed to execute receives the later callbacks; otherwise
        // fromHtml, including any image downloads, runs on the calling thread.
        if (pLater) {
            final HtmlLoadTask task = new HtmlLoadTask(activity, pTextView, pText, pLoadingImage, pSetClickable);
            task.execute(activity);
        }
        else {
            pTextView.setText(HtmlCompat.fromHtml(pText, HtmlCompat.FROM_HTML_MODE_LEGACY, new HtmlText(activity), null));
            if (pSetClickable) pTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private HtmlText(final Context pContext) {

        context = pContext;
        // Density is read once, so getDrawable can scale bounds without querying resources again.
        density = pContext.getResources().getDisplayMetrics().density;
    }

    @Override
    public Drawable getDrawable(final String pSource) {

        if (pSource == null) {
            return null;
        }
        Bitmap bitmap = null;
        // per gli asset la chiave di cache è il path relativo
        String source = pSource;
        try {
            // The prefix is 22 characters long, so the substring leaves the path relative to the
            // assets folder, for example "img/a.png". That relative path is both the cache key and
            // the name that gets opened.
            if (pSource.startsWith("file:///android_asset/")) {
                source = pSource.substring(22);
                if (drawableCache.containsKey(source)) {
                    return drawableCache.get(source);
                }
                bitmap = BitmapFactory.decodeStream(context.getAssets().open(source));
            }
            else {
                if (drawableCache.containsKey(pSource)) {
                    return drawableCache.get(pSource);
                }
                // A failed download is logged and leaves bitmap null, so the method falls through
                // and returns null without caching anything.
                try {
                    bitmap = BitmapDownloader.downloadBitmap(pSource, 10000);
                }
                catch (Exception pEx) {
                    DebugLog.logException(this, pEx);
                }
            }
            if (bitmap != null) {
                final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                // Bounds are in pixels scaled by density: a 100 x 50 bitmap at density 2.0 gets
                // bounds of 200 x 100.
                drawable.setBounds(0, 0, (int) (bitmap.getWidth() * density), (int) (bitmap.getHeight() * density));
                // Only successful loads are cached, so a missing image is tried again on the next
                // lookup.
                drawableCache.put(source, drawable);
                return drawable;
            }
        }
        catch (IOException pEx) {
            DebugLog.logException(this, pEx);
        }
        return null;
    }

    /**
     * The context and view are held weakly so that a pending parse does not keep them alive; when
     * either has been collected, the callbacks that need it do nothing.
     */
    private static class HtmlLoadTask extends BackgroundTask<Void, Void, Spanned> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<TextView> viewRef;
        private final String html;
        private final boolean skipPlaceholder;
        private final boolean linkMovable;

        HtmlLoadTask(final Context pContext, final TextView pView, final String pHtml,
                     final boolean pSkipPlaceholder, final boolean pLinkMovable) {

            contextRef = new WeakReference<>(pContext);
            viewRef = new WeakReference<>(pView);
            html = pHtml;
            skipPlaceholder = pSkipPlaceholder;
            linkMovable = pLinkMovable;
        }

        @Override
        protected void onPreExecute() {

            final Context context = contextRef.get();
            final TextView view = viewRef.get();
            if (!skipPlaceholder && context != null && view != null) {
                // A one-character string carries an ImageSpan, so the placeholder shows the
                // hourglass icon at its intrinsic size instead of text.
                final Spannable message = new SpannableString(" ");
                final Drawable hourGlass = ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_hourglass, null);
                if (hourGlass != null) {
                    hourGlass.setBounds(0, 0, hourGlass.getIntrinsicWidth(), hourGlass.getIntrinsicHeight());
                    ImageSpan imageSpan = new ImageSpan(hourGlass);
                    message.setSpan(imageSpan, 0, 1, 0);
                    view.setText(message);
                }
            }
        }

        @Override
        protected Spanned doInBackground(final Void... pParams) {

            final Context context = contextRef.get();
            if (context != null) {
                try {
                    // Runs on the worker thread, so image downloads in getDrawable do not block
                    // the UI. Any Throwable during parsing falls back to the raw HTML, shown as
                    // unstyled text.
                    return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY, new HtmlText(context), null);
                } catch (Throwable e) {
                    return new SpannedString(html);
                }
            }
            else {
                // When the context has been collected the result is null, and onPostExecute then
                // sets null as the view's text.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Spanned text) {

            // Called on the UI thread through the activity given to execute; a null view means it
            // was collected, and the result is dropped.
            final TextView view = viewRef.get();
            if (view != null) {
                view.setText(text);
                if (linkMovable) {
                    view.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }
}
