/*
 * A LinearLayout that paints its own background behind its children: a rectangle, rounded when a
 * radius is set, moved right by a left indent, filled with the pressed color while pressed and the
 * solid color otherwise, with an optional border on top. Attributes are read once at construction,
 * with theme fallbacks. Padding is raised at that time so children clear the border and the
 * indent. When a draw sees the pressed state, it posts a reset 200 ms later that clears it and
 * redraws.
 */
package com.velnefen.velnefen.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.res.attrs.StyleableIds;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;

public class ColoredLinearLayout extends LinearLayout {

    private Paint paint;
    private float cornerRadius;
    private float strokeWidth;
    private int solidColor;
    private int strokeColor;
    private int pressedColor;

    private float density;
    /**
     * In pixels; it shifts the background's left edge and is added to the left padding.
     */
    private float indentLeft;

    private void loadAttributes(Context ctx, AttributeSet attrs) {

        density = this.getResources().getDisplayMetrics().density;
        if (attrs != null)
        {
            TypedArray values = ctx.obtainStyledAttributes(attrs, StyleableIds.listAttrs);
            cornerRadius = values.getDimension(2, ThemeUtils.getAttrDimension(ctx, R.attr.header_radius));
            strokeWidth = values.getDimension(5, ThemeUtils.getAttrDimension(ctx, R.attr.header_stroke_width));
            indentLeft = values.getDimension(0, ThemeUtils.getAttrDimension(ctx, R.attr.header_indent_left));
            strokeColor = values.getColor(4, ThemeUtils.getAttrValue(ctx, R.attr.header_stroke_color));
            solidColor = values.getColor(3, ThemeUtils.getAttrValue(ctx, R.attr.header_solid_color));
            pressedColor = values.getColor(1, ThemeUtils.getAttrValue(ctx, R.attr.header_pressed_color));
            values.recycle();
        }

        paint = new Paint();
        // Each side gets at least strokeWidth * density, truncated, and the left side also gets
        // the indent; for example, stroke 2, density 2, existing left padding 0 and indent 10 give
        // max(4, 0) + 10 = 14.
        setPadding(Math.max((int)(strokeWidth * density), this.getPaddingLeft()) + (int)indentLeft, Math.max((int)(strokeWidth * density), this.getPaddingTop()),
                Math.max((int)(strokeWidth * density), this.getPaddingRight()), Math.max((int)(strokeWidth * density), this.getPaddingBottom()));
        // ViewGroups skip drawing by default; without this call the background painting below
        // would not run.
        setWillNotDraw(false);

    }

    public ColoredLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        // Hidden or gone layouts skip the background but still go through super.draw.
        if (this.getVisibility() == VISIBLE)
        {
            RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
            // The indent is applied before the inset, so the border stays centered on the indented
            // edge.
            rect.left += indentLeft;
            rect.inset(strokeWidth / 2, strokeWidth / 2);
            paint.setAntiAlias(false);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            if (this.isPressed())
            {
                paint.setColor(pressedColor);
                // The posted task runs on the UI thread, clears the pressed state and redraws,
                // which repaints with the solid color.
                postDelayed(() -> {
                    setPressed(false);
                    postInvalidate();
                }, 200);
            }
            else
            paint.setColor(solidColor);

            // A zero radius uses drawRect; any other value draws rounded corners.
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
        // The superclass draws after the background, so children appear on top.
        super.draw(canvas);
    }
}
