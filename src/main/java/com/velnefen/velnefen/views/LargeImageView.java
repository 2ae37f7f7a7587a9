/*
 * Pans an image inside a view by dragging. setImage records the given view size, calls rotate(90)
 * when the image's orientation does not match the view's, and centers the image. Each draw applies
 * the latest drag, clamps the offset, paints a black background, and draws the image. Touch moves
 * store the finger delta and invalidate; the draw consumes that delta. Before setImage, nothing is
 * drawn and touches are not handled.
 */
package com.velnefen.velnefen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import app.cache.util.BitmapWrapper;

public class LargeImageView extends View {

    /**
     * The size passed to setImage, not the measured size of the View.
     */
    private int viewWidth;
    private int viewHeight;
    private int imageWidth;
    private int imageHeight;

    private Paint backgroundPaint;
    private Paint imagePaint;

    private boolean initialized;
    private BitmapWrapper image;
    private Rect sourceRect = null;
    private Rect destRect = null;

    /**
     * Current offset in view pixels: 0 or more when the image is larger than the view, 0 or less
     * when it is smaller.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Finger movement since the last draw; onDraw subtracts it and then resets it to zero.
     */
    private float dragY = 0;
    private float dragX = 0;

    private float lastTouchX = 0;
    private float lastTouchY = 0;

    public LargeImageView(Context context) {
        super(context);
    }

    public void setImage(int width, int height, BitmapWrapper image) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.image = image;

        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();

        // Square images are never rotated. Otherwise, a ratio of at least 1 in a view whose ratio
        // is below 1, or the reverse, triggers a rotation and a fresh size read. A 4000x3000 image
        // in a 1080x1920 view has ratios 1.33 and 0.56, so it is rotated.
        if (this.imageWidth != this.imageHeight) {
            float imageRatio = (float) this.imageWidth / this.imageHeight;
            float viewRatio = ((float) this.viewWidth) / this.viewHeight;

            if ((imageRatio >= 1 && viewRatio < 1) || (imageRatio < 1 && viewRatio >= 1)) {
                this.image.rotate(90);
                this.imageWidth = this.image.getWidth();
                this.imageHeight = this.image.getHeight();
            }
        }

        // Starts centered: width 3000 in a 1080 view gives (3000 - 1080) / 2 = 960, and width 800
        // gives -(280) / 2 = -140.
        if (this.imageWidth > this.viewWidth) {
            this.offsetX = (this.image.getWidth() - this.viewWidth) / 2;
        } else {
            this.offsetX = -(this.viewWidth - this.imageWidth) / 2;
        }

        if (this.imageHeight > this.viewHeight) {
            this.offsetY = (this.imageHeight - this.viewHeight) / 2;
        } else {
            this.offsetY = -(this.viewHeight - this.imageHeight) / 2;
        }

        this.sourceRect = new Rect(0, 0, width, height);
        this.destRect = new Rect(
                this.offsetX, this.offsetY,
                this.viewWidth + this.offsetX, this.viewHeight + this.offsetY);

        this.imagePaint = new Paint();
        this.backgroundPaint = new Paint();

        // Until this flag is set, onDraw draws nothing and onTouchEvent returns false.
        this.initialized = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.initialized) {
            this.backgroundPaint.setColor(Color.BLACK);
            this.backgroundPaint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(this.backgroundPaint);

            // A positive drag lowers the offset, so the image moves with the finger.
            int x = this.offsetX - (int) this.dragX;
            int y = this.offsetY - (int) this.dragY;

            // A larger image is kept between 0 and imageWidth - viewWidth; a smaller one between
            // imageWidth - viewWidth and 0. For example, 800 in a 1080 view allows -280 to 0.
            if (this.imageWidth > this.viewWidth) {
                if (x < 0) {
                    x = 0;
                } else if (x > this.imageWidth - this.viewWidth) {
                    x = this.imageWidth - this.viewWidth;
                }
            } else {
                if (x > 0) {
                    x = 0;
                } else if (x < this.imageWidth - this.viewWidth) {
                    x = this.imageWidth - this.viewWidth;
                }
            }

            // The same clamp is applied vertically.
            if (this.image.getHeight() > this.viewHeight) {
                if (y < 0) {
                    y = 0;
                } else if (y > this.imageHeight - this.viewHeight) {
                    y = this.imageHeight - this.viewHeight;
                }
            } else {
                if (y > 0) {
                    y = 0;
                } else if (y < this.imageHeight - this.viewHeight) {
                    y = this.imageHeight - this.viewHeight;
                }
            }

            this.destRect.set(x, y, this.viewWidth + x, this.viewHeight + y);
            this.image.draw(canvas, this.destRect, this.sourceRect, this.imagePaint);

            // The clamped offset is kept and the drag cleared, so a redraw without new movement
            // leaves the image in place.
            this.offsetX = x;
            this.offsetY = y;
            this.dragX = 0;
            this.dragY = 0;
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!this.initialized) {
            return false;
        } else {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // DOWN only records the start point, so the first MOVE measures from it.
                    this.lastTouchX = event.getRawX();
                    this.lastTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getRawX();
                    float y = event.getRawY();
                    // Each MOVE replaces the pending drag with the movement since the previous
                    // event; raw screen coordinates keep the delta independent of the view's own
                    // position.
                    this.dragX = x - this.lastTouchX;
                    this.dragY = y - this.lastTouchY;
                    this.lastTouchX = x;
                    this.lastTouchY = y;
                    this.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    this.performClick();
                    break;
            }

            // Events are consumed once initialized, so this view keeps receiving the rest of each
            // gesture.
            return true;
        }
    }

    @Override
    public boolean performClick() {
        // Called on ACTION_UP, so click listeners and accessibility see a click; the result is
        // true regardless of listeners.
        super.performClick();
        return true;
    }
}
