/*
 * A ScrollView that paints a fixed background behind its scrolling content: an indented rectangle,
 * rounded when a radius is set, filled with one solid color and optionally bordered. There is no
 * pressed color. Attributes are read at construction from the tagAttrs styleable, with theme
 * fallbacks, and padding is raised so the content clears the border and the indent. The background
 * rectangle follows the scroll offset, so it stays in place on screen while the content moves.
 */
package com.velnefen.velnefen.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import app.res.attrs.StyleableIds;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;

public class ColoredScrollView extends ScrollView {

    private Paint paint;
    private float cornerRadius;
    private float strokeWidth;
    private int solidColor;
    private int strokeColor;

    private float density;
    /**
     * In pixels; it shifts the background's left edge and is added to the left padding.
     */
    private float indentLeft;

    private void loadAttributes(Context ctx, AttributeSet attrs) {

        density = this.getResources().getDisplayMetrics().density;
        if (attrs != null)
        {
            TypedArray values = ctx.obtainStyledAttributes(attrs, StyleableIds.tagAttrs);
            cornerRadius = values.getDimension(1, ThemeUtils.getAttrDimension(ctx, R.attr.header_radius));
            strokeWidth = values.getDimension(4, ThemeUtils.getAttrDimension(ctx, R.attr.header_stroke_width));
            indentLeft = values.getDimension(0, ThemeUtils.getAttrDimension(ctx, R.attr.header_indent_left));
            strokeColor = values.getColor(3, ThemeUtils.getAttrValue(ctx, R.attr.header_stroke_color));
            solidColor = values.getColor(2, ThemeUtils.getAttrValue(ctx, R.attr.header_solid_color));
            values.recycle();
        }

        paint = new Paint();
        // Each side is at least strokeWidth * density, truncated, and the indent is added on the
        // left, so the scrolled content starts inside the border.
        setPadding(Math.max((int)(strokeWidth * density), this.getPaddingLeft()) + (int)indentLeft, Math.max((int)(strokeWidth * density), this.getPaddingTop()),
                Math.max((int)(strokeWidth * density), this.getPaddingRight()), Math.max((int)(strokeWidth * density), this.getPaddingBottom()));
        // ScrollView skips its own draw by default, so without this call the background would
        // never be painted.
        setWillNotDraw(false);

    }

    public ColoredScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        // The canvas that draw receives is in scrolled coordinates, so offsetting by getScrollX
        // and getScrollY keeps the rectangle over the visible area; for example, scrollY 300 and
        // height 500 give top 300 and bottom 800.
        RectF rect = new RectF(this.getScrollX(), this.getScrollY(), this.getScrollX() + this.getWidth(), this.getScrollY() + this.getHeight());
        rect.left += indentLeft;
        // Half the stroke is inset so the centered border line stays within the visible bounds.
        rect.inset(strokeWidth / 2, strokeWidth / 2);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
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
        // The scrolled children are drawn after, over the background.
        super.draw(canvas);
    }
}
