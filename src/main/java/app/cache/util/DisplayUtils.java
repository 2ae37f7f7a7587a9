package app.cache.util;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Sizes in pixels of the screen and of an activity's window.
 */
public class DisplayUtils {

    /**
     * Size of the whole display the view is shown on.
     */
    public static Point getScreenSize(View view) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Size of the activity's visible window area, or of the screen when there is no activity or
     * its window has not been laid out yet.
     */
    public static Point getWindowSize(Activity activity) {
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            Rect frame = new Rect();
            decorView.getWindowVisibleDisplayFrame(frame);
            if (frame.width() > 0 && frame.height() > 0) {
                return new Point(frame.width(), frame.height());
            }
            return getScreenSize(decorView);
        }
        DisplayMetrics metrics = android.content.res.Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
