/*
 * A themed image button that paints its own background before the superclass draws its image: a
 * rounded fill, an optional border, an inner highlight while pressed, and optional centered text.
 * Colors and sizes come from XML attributes, and any missing attribute falls back to a theme value
 * read through ThemeUtils. A touch-down turns the highlight on and starts a timer that clears it
 * 300 ms later, however long the finger stays down. On touch-up, the superclass gets a cancel
 * instead, and the click is fired here.
 */
package com.velnefen.velnefen.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;

import app.res.attrs.StyleableIds;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;

import java.util.Timer;
import java.util.TimerTask;

public class ColoredImageButton extends AppCompatImageButton {

    /**
     * A single Paint serves every drawing step, so each step sets again the style and color it
     * depends on.
     */
    private Paint paint;
    /**
     * When the attribute is absent, the radius defaults to 7 dp; for example, 7 * density 2.0 = 14
     * px.
     */
    private float cornerRadius;
    private float strokeWidth;
    private int solidColor;
    private int strokeColor;
    private int pressedColor;
    /**
     * Set on the UI thread at touch-down and cleared from the Timer's background thread, so that
     * task redraws with postInvalidate.
     */
    private boolean pressed;
    /**
     * Stays null when the attribute is absent, and then no text is drawn.
     */
    private String text;
    private float textSize;
    private int textColor;

    private float density;
    /**
     * When attrs is null, no attributes are read, so every size and color keeps its Java default
     * of zero and text stays null.
     */
    private void init(Context ctx, AttributeSet attrs) {
        paint = new Paint();
        density = this.getResources().getDisplayMetrics().density;
        if (attrs != null)
        {
            // The indices passed to the getters below are positions within
            // StyleableIds.defaultAttrs, not attribute ids.
            TypedArray values = ctx.obtainStyledAttributes(attrs, StyleableIds.defaultAttrs);
            cornerRadius = values.getDimension(1, density * 7);
            strokeWidth = values.getDimension(4, ThemeUtils.getAttrDimension(ctx, R.attr.button_stroke_width));
            strokeColor = values.getColor(3, ThemeUtils.getAttrValue(ctx, R.attr.button_stroke_color));
            solidColor = values.getColor(2, ThemeUtils.getAttrValue(ctx, R.attr.button_solid_color));
            pressedColor = values.getColor(0, ThemeUtils.getAttrValue(ctx, R.attr.button_pressed_color));
            textColor = values.getColor(6, ThemeUtils.getAttrValue(ctx, R.attr.button_text_color));
            textSize = values.getDimension(7, ThemeUtils.getAttrDimension(ctx, R.attr.button_text_size));
            text = values.getString(5);
            // The TypedArray must not be read after recycle, so this call stays after the last
            // getter.
            values.recycle();
        }

        pressed = false;
    }

    public ColoredImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        // Insetting by half the stroke keeps a stroke centered on the edge inside the view; for
        // example, width 100 and stroke 4 give a rect of 2..98, and the stroke then covers 0..100.
        rect.inset(strokeWidth / 2, strokeWidth / 2);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(solidColor);
        // The fill is drawn before the border, so the border paints over the fill's edge.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        if (strokeWidth > 0)
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
        if (pressed)
        {
            RectF smallRect = new RectF(rect);
            // The extra inset of stroke plus a third of the radius keeps the square-cornered
            // highlight inside the rounded fill; for example, stroke 4 and radius 12 shrink each
            // side by another 8 px.
            smallRect.inset(strokeWidth + cornerRadius / 3, strokeWidth + cornerRadius / 3);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(pressedColor);
            canvas.drawRect(smallRect, paint);
        }
        if (text != null)
        {
            paint.setColor(textColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.MONOSPACE);
            int xPos = this.getWidth() / 2;
            // Subtracting half of (descent + ascent) centers the glyphs vertically around the
            // middle; for example, height 60, ascent -20 and descent 5 give 30 + 7.5 = 37.5,
            // truncated to 37.
            int yPos = (int)(this.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2) ;
            canvas.drawText(text, xPos, yPos, paint);
        }

        // The superclass draws last, so the button's drawable appears above the custom background
        // and text.
        super.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event)
    {

        switch(event.getAction() & MotionEvent.ACTION_MASK) { // use only single touch
            case MotionEvent.ACTION_DOWN:

                pressed = true;
                invalidate();

                // Each touch-down creates a new Timer, and its task runs 300 ms later on that
                // Timer's own thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        pressed = false;
                        postInvalidate();
                    }
                }, 300);

                // The code breaks out instead of returning, so the down event still reaches the
                // superclass at the end.
                break;
            case MotionEvent.ACTION_UP:

                // The superclass receives a cancel in place of the up event, clearing its pressed
                // state, so the click fires only from this call.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                performClick();
                // Returning true consumes the up event without passing the original up to the
                // superclass.
                return true;

        }

        // Down, move, cancel and every other action not returned above reach the superclass
        // unchanged.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick()
    {
        super.performClick();
        // The result is always true, whatever the superclass returned.
        return true;
    }
}
