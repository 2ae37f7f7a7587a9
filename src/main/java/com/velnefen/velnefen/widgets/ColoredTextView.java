/*
 * A text view that paints a rounded, bordered background under its text. Corner radius, stroke
 * width and both colors come from the rowAttrs styleable. Missing attributes fall back to fixed
 * values, not theme attributes: 5 dp radius, 3 dp stroke and the two color constants. Padding is
 * left unchanged, so text can overlap the border.
 */
package com.velnefen.velnefen.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import app.res.attrs.StyleableIds;

public class ColoredTextView extends AppCompatTextView {

    private Paint paint;
    private float cornerRadius;
    private float strokeWidth;
    private int solidColor;
    private int strokeColor;


    private void loadAttributes(Context ctx, AttributeSet attrs) {

        // The density is used only to turn the default radius and stroke from dp into pixels.
        float density = this.getResources().getDisplayMetrics().density;
        // With a null AttributeSet every field stays zero, so the fill uses color 0 and no border
        // is drawn.
        if (attrs != null)
        {
            TypedArray values = ctx.obtainStyledAttributes(attrs, StyleableIds.rowAttrs);
            cornerRadius = values.getDimension(0, density * 5);
            strokeWidth = values.getDimension(3, density * 3);
            strokeColor = values.getColor(2, 0xff000000);
            solidColor = values.getColor(1, 0xffff00ff);
            values.recycle();
        }

        paint = new Paint();
    }

    public ColoredTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        // Half the stroke is inset so the centered border line stays inside the view bounds.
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
            // The border is always drawn rounded; with a radius of 0 this gives square corners.
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
        // The text is drawn by the superclass after the background, so it stays on top.
        super.draw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
