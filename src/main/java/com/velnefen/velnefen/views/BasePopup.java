/*
 * Wraps a PopupWindow that subclasses fill through setContentView and prepare through show. show
 * requires a content view, calls the onPreShow hook, sets a background, wrap-content size, touch,
 * focus and outside-touch handling, and sets the content again; it does not display the window
 * itself. Touches outside the window dismiss it, and a lifted touch calls performClick on the
 * touched view.
 */
package com.velnefen.velnefen.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {

    private Context context;
    private View contentView;
    private Drawable background = null;
    PopupWindow window;

    BasePopup(Context context) {
        this.context = context;
        this.window = new PopupWindow(context);
        // Only outside touches are consumed; every other event returns false and continues to the
        // window's normal handling.
        this.window.setTouchInterceptor((v, event) -> this.onPopupTouch(v, event));
        WindowManager windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
    }

    private boolean onPopupTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            this.window.dismiss();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }

        return false;
    }

    public void dismiss() {
        this.window.dismiss();
    }

    void show() {
        if (this.contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        this.onPreShow();
        // background is private and only ever null here, so the empty BitmapDrawable branch is the
        // one taken.
        if (this.background == null) {
            this.window.setBackgroundDrawable(new BitmapDrawable(this.context.getResources()));
        } else {
            this.window.setBackgroundDrawable(this.background);
        }

        this.window.setWidth(LayoutParams.WRAP_CONTENT);
        this.window.setHeight(LayoutParams.WRAP_CONTENT);
        this.window.setTouchable(true);
        this.window.setFocusable(true);
        // Outside touches are delivered as ACTION_OUTSIDE to the interceptor, which dismisses the
        // window.
        this.window.setOutsideTouchable(true);
        this.window.setContentView(this.contentView);
    }

    protected void onPreShow() {
    }

    /**
     * Recorded so show() can check for it and apply it again.
     */
    void setContentView(View contentView) {
        this.contentView = contentView;
        this.window.setContentView(contentView);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        this.window.setOnDismissListener(onDismissListener);
    }
}
