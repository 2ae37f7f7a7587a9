/*
 * A TableLayout that paints an indented background behind its rows: a rectangle, rounded when a
 * radius is set, filled with the pressed color while pressed and the solid color otherwise, with
 * an optional border. Attributes are read at construction from the badgeAttrs styleable, with
 * theme fallbacks, and padding is raised so the rows clear the border and the indent. When a draw
 * sees the pressed state, it posts a reset 200 ms later. Unlike the other layouts, it paints
 * regardless of visibility, and performClick always reports the click as handled.
 */
package com.velnefen.velnefen.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TableLayout;

import androidx.annotation.NonNull;

import app.res.attrs.StyleableIds;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;

public class ColoredTableLayout extends TableLayout {

    private Paint paint;
    private float cornerRadius;
    private float strokeWidth;
    private int solidColor;
    private int strokeColor;
    private int pressedColor;

    /**
     * In pixels; it moves the background's left edge and is added to the left padding.
     */
    private float indentLeft;

    private void loadAttributes(Context ctx, AttributeSet attrs) {

        float density = this.getResources().getDisplayMetrics().density;
        if (attrs != null)
        {
            TypedArray values = ctx.obtainStyledAttributes(attrs, StyleableIds.badgeAttrs);
            cornerRadius = values.getDimension(2, ThemeUtils.getAttrDimension(ctx, R.attr.header_radius));
            strokeWidth = values.getDimension(5, ThemeUtils.getAttrDimension(ctx, R.attr.header_stroke_width));
            indentLeft = values.getDimension(0, ThemeUtils.getAttrDimension(ctx, R.attr.header_indent_left));
            strokeColor = values.getColor(4, ThemeUtils.getAttrValue(ctx, R.attr.header_stroke_color));
            solidColor = values.getColor(3, ThemeUtils.getAttrValue(ctx, R.attr.header_solid_color));
            pressedColor = values.getColor(1, ThemeUtils.getAttrValue(ctx, R.attr.header_pressed_color));
            values.recycle();
        }

        paint = new Paint();
        // Each side gets at least strokeWidth * density, truncated, plus the indent on the left;
        // for example, stroke 3, density 1.5 and existing right padding 2 give max(4, 2) = 4.
        setPadding(Math.max((int)(strokeWidth * density), this.getPaddingLeft()) + (int)indentLeft, Math.max((int)(strokeWidth * density), this.getPaddingTop()),
                Math.max((int)(strokeWidth * density), this.getPaddingRight()), Math.max((int)(strokeWidth * density), this.getPaddingBottom()));
        // Without this, the layout would skip its draw and the background would not appear.
        setWillNotDraw(false);

    }

    public ColoredTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        rect.left += indentLeft;
        // The indent is applied first, then half the stroke, so the border stays centered on the
        // final edge and inside the view.
        rect.inset(strokeWidth / 2, strokeWidth / 2);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (this.isPressed())
        {
            paint.setColor(pressedColor);
            // The posted task runs on the UI thread, clears the pressed state and redraws, which
            // returns the fill to the solid color.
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
        // The rows are drawn by the superclass after, on top of the background.
        super.draw(canvas);
    }

    @Override
    public boolean performClick()
    {
        super.performClick();
        // Reports the click as handled whatever the superclass returned.
        return true;
    }
}
