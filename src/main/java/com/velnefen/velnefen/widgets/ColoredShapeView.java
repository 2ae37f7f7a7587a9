/*
 * Draws a filled, optionally stroked polygon whose vertices are given as integer points on a grid
 * and scaled to the view's current size. At construction, loadAttributes parses a points string
 * from the chipAttrs styleable into the points list, and reads the grid dimensions, colors, stroke
 * width and corner radius, with theme fallbacks. Each draw builds a Path from the list, optionally
 * rounds its corners, fills it and then strokes it. Nothing is drawn unless both grid dimensions
 * are positive.
 */
package com.velnefen.velnefen.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import app.res.attrs.StyleableIds;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;

import java.util.ArrayList;

public class ColoredShapeView extends View {

    /**
     * Created in the constructor before loadAttributes runs, because parsing adds points to it.
     */
    private final ArrayList<Point> points;
    private Paint paint;
    private float cornerRadius;
    private float strokeWidth;
    private int solidColor;
    private int strokeColor;

    /**
     * Number of grid units across the view width; it stays 0 when unset, and then the shape is not
     * drawn.
     */
    private int gridWidth;
    /**
     * Number of grid units down the view height; it stays 0 when unset, and then the shape is not
     * drawn.
     */
    private int gridHeight;

    private void loadAttributes(Context ctx, AttributeSet attrs) {

        float density = this.getResources().getDisplayMetrics().density;
        if (attrs != null)
        {
            TypedArray values = ctx.obtainStyledAttributes(attrs, StyleableIds.chipAttrs);
            cornerRadius = values.getDimension(2, ThemeUtils.getAttrDimension(ctx, R.attr.header_radius));
            strokeWidth = values.getDimension(7, ThemeUtils.getAttrDimension(ctx, R.attr.header_stroke_width));
            strokeColor = values.getColor(6, ThemeUtils.getAttrValue(ctx, R.attr.header_stroke_color));
            solidColor = values.getColor(5, ThemeUtils.getAttrValue(ctx, R.attr.header_solid_color));
            values.getColor(1, ThemeUtils.getAttrValue(ctx, R.attr.header_pressed_color));
            gridWidth = values.getInt(4, 0);
            gridHeight = values.getInt(3, 0);
            // Points are given as "x,y;x,y;..." in grid units
            try {
                String value = values.getString(0);
                if (value != null) {
                    // The limit of -1 keeps trailing empty entries, which split into one part and
                    // are skipped by the length check below.
                    String[] points = value.split(";", -1);
                    for (String point : points) {
                        String[] coords = point.split(",", -1);
                        // Entries without exactly two parts are skipped, but a part that is not an
                        // integer makes parseInt throw, and the catch below then ends parsing,
                        // keeping the points already added.
                        if (coords.length == 2) {
                            int x = Integer.parseInt(coords[0]);
                            int y = Integer.parseInt(coords[1]);
                            Point pt = new Point(x, y);
                            this.points.add(pt);
                        }
                    }
                }
            }catch (Exception ignored){

            }
            values.recycle();
        }

        paint = new Paint();
        setPadding(Math.max((int)(strokeWidth * density), this.getPaddingLeft()), Math.max((int)(strokeWidth * density), this.getPaddingTop()),
        Math.max((int)(strokeWidth * density), this.getPaddingRight()), Math.max((int)(strokeWidth * density), this.getPaddingBottom()));

    }

    public ColoredShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        points = new ArrayList<>();
        loadAttributes(context, attrs);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        // This check also prevents division by zero in the scaling below.
        if (gridWidth > 0 && gridHeight > 0) {

            Path path = new Path();
            int width = this.getWidth();
            int height = this.getHeight();

            for (int i = 0; i < points.size(); ++i) {
                Point point = points.get(i);
                if (i == 0) {
                    // Grid points scale by view size over grid size; for example, grid 4x3 on a
                    // 200x150 view maps 2,3 to (100, 150).
                    path.moveTo((float) width * point.x / gridWidth, (float) height * point.y / gridHeight);
                } else {
                    path.lineTo((float) width * point.x / gridWidth, (float) height * point.y / gridHeight);
                }
            }

            paint.setDither(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);

            // CornerPathEffect rounds each joint of the path using the given radius.
            if (cornerRadius > 0.0f)
                paint.setPathEffect(new CornerPathEffect(cornerRadius));

            paint.setAntiAlias(true);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            paint.setColor(solidColor);

            // The fill closes the open contour by itself, so the last point does not need to
            // repeat the first.
            canvas.drawPath(path, paint);

            if (strokeWidth > 0.0f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(strokeColor);
                paint.setStrokeWidth(strokeWidth);
                // The stroke follows only the segments in the path, so the closing edge between
                // the last and first point is not stroked.
                canvas.drawPath(path, paint);
            }
        }
        // The superclass draws after the shape, so any View background is drawn over it.
        super.draw(canvas);
    }
}
