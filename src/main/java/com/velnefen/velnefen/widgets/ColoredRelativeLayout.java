/*
 * A RelativeLayout that paints its own background behind its children: an indented rectangle,
 * rounded when a radius is set, filled with the pressed color while pressed and the solid color
 * otherwise, with an optional border. Settings are read from the cardAttrs styleable at
 * construction, and theme values fill in any missing attribute. Padding is raised then so children
 * clear the border and the indent. When a draw sees the pressed state, it schedules a reset that
 * clears the state 200 ms later and triggers a repaint.
 */
package com.velnefen.velnefen.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import app.res.attrs.StyleableIds;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;

public class ColoredRelativeLayout extends RelativeLayout {

    private Paint paint;
    private float cornerRadius;
    private float strokeWidth;
    private int solidColor;
    private int strokeColor;
    private int pressedColor;

    private float density;
    /**
     * In pixels; it moves the background's left edge and is added to the left padding.
     */
    private float indentLeft;

    private void loadAttributes(Context ctx, AttributeSet attrs) {

        density = this.getResources().getDisplayMetrics().density;
        if (attrs != null)
        {
            TypedArray values = ctx.obtainStyledAttributes(attrs, StyleableIds.cardAttrs);
            cornerRadius = values.getDimension(2, ThemeUtils.getAttrDimension(ctx, R.attr.header_radius));
            strokeWidth = values.getDimension(5, ThemeUtils.getAttrDimension(ctx, R.attr.header_stroke_width));
            indentLeft = values.getDimension(0, ThemeUtils.getAttrDimension(ctx, R.attr.header_indent_left));
            strokeColor = values.getColor(4, ThemeUtils.getAttrValue(ctx, R.attr.header_stroke_color));
            solidColor = values.getColor(3, ThemeUtils.getAttrValue(ctx, R.attr.header_solid_color));
            pressedColor = values.getColor(1, ThemeUtils.getAttrValue(ctx, R.attr.header_pressed_color));
            values.recycle();
        }

        paint = new Paint();
        // Each side's padding becomes at least strokeWidth * density, truncated, and the indent is
        // added on the left; for example, stroke 1.5, density 2 and existing top padding 5 give
        // max(3, 5) = 5.
        setPadding(Math.max((int)(strokeWidth * density), this.getPaddingLeft()) + (int)indentLeft, Math.max((int)(strokeWidth * density), this.getPaddingTop()),
                Math.max((int)(strokeWidth * density), this.getPaddingRight()), Math.max((int)(strokeWidth * density), this.getPaddingBottom()));
        // Needed because layouts skip their own draw by default, and without it no background
        // would appear.
        setWillNotDraw(false);

    }

    public ColoredRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        // When the layout is not visible, the custom painting is skipped, but the superclass still
        // draws.
        if (this.getVisibility() == VISIBLE)
        {
            RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
            rect.left += indentLeft;
            // Half the stroke is inset so that the border line, centered on the rect edge, fits
            // inside the view.
            rect.inset(strokeWidth / 2, strokeWidth / 2);
            paint.setAntiAlias(false);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            if (this.isPressed())
            {
                paint.setColor(pressedColor);
                // After 200 ms this clears the pressed state on the UI thread and redraws, so the
                // next frame uses the solid color.
                postDelayed(() -> {
                    setPressed(false);
                    postInvalidate();
                }, 200);
            }
            else
                paint.setColor(solidColor);

            // A zero radius uses drawRect; otherwise drawRoundRect.
            if (cornerRadius == 0.0f)
                canvas.drawRect(rect, paint);
            else
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

            if (strokeWidth > 0.0f)
            {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(strokeColor);
                paint.setStrokeWidth(strokeWidth);

                if (cornerRadius == 0.0f)
                    canvas.drawRect(rect, paint);
                else
                    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            }
        }
        // Children are drawn by the superclass after, on top of the background.
        super.draw(canvas);
    }
}
