/*
 * Draws the markers of a marker set as one batch of sprites on each update. e computes each
 * marker's offset from the map center, wraps it horizontally, tests it against the 8 values
 * written into matrix, and records a depth along the map rotation; it then fills the batch from
 * the visible markers, switching to the getSymbol bitmap once more than 50 are shown. After an
 * overflow, the next successful draw tells the listener false. k sets a flag so the next e runs
 * even when viewport.r() is false.
 */
package com.velnefen.velnefen.map;

import d.e.b.f;
import d.e.b.g;
import d.e.b.h;
import d.e.d.h.e;

import org.oscim.renderer.o.l;
import org.oscim.renderer.o.m;

public class MarkerLayer extends e {

    interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private d.e.d.h.a markerSet;
    private VisibilityListener listener;
    private boolean overflowed;
    private final float[] matrix = new float[8];
    private final h tmpPoint = new h();
    private final l batch = new l();
    private boolean dirty;

    MarkerLayer() {
        super(null, null);
    }

    void setMarkerSet(d.e.d.h.a items) {
        markerSet = items;
    }

    void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void e(org.oscim.renderer.h viewport) {
        // Work is skipped when viewport.r() is false, unless k has set dirty since the last run.
        if (!viewport.r() && !dirty) return;

        dirty = false;

        f curPos = viewport.G;
        double mx = curPos.a;
        double my = curPos.b;

        d.e.d.h.a markerSet = this.markerSet;
        int num = 0;

        markerSet.k().D().e(matrix, d.e.b.l.f / 2);

        double div = d.e.b.l.f * curPos.c;

        // Half of div, truncated to a long; a marker farther than this to either side is moved by
        // twice this amount. With div 1024, screenWidth is 512, so screenX 700 becomes 700 - 1024
        // = -324.
        long screenWidth = (long) (d.e.b.l.f * curPos.c) >> 1;

        double curRot = Math.toRadians(curPos.d_4);
        float sinRot = (float) Math.sin(curRot);
        float cosRot = (float) Math.cos(curRot);

        for (int i = 0; i < markerSet.n(); i++) {
            MapMarker currentMarker = (MapMarker) markerSet.r().get(i);

            // A marker at exactly 0,0 is treated as not yet computed, and its cached values are
            // refilled from b() here.
            if (currentMarker.longitude == 0 && currentMarker.latitude == 0) {
                g.j(currentMarker.b(), tmpPoint);
                currentMarker.longitude = tmpPoint.a;
                currentMarker.latitude = tmpPoint.b;
            }

            float screenX = currentMarker.screenX = (float) ((currentMarker.longitude - mx) * div);
            float screenY = currentMarker.screenY = (float) ((currentMarker.latitude - my) * div);


            if (screenX > screenWidth)
                currentMarker.screenX -= screenWidth << 1;
            else if (screenX < -screenWidth)
                currentMarker.screenX += screenWidth << 1;

            // Only markers passing this test are counted toward the 50 and 200 limits and drawn in
            // the second loop.
            currentMarker.visible = org.oscim.utils.w.a.f(currentMarker.screenX, screenY,
                    matrix, 8, 0);
            if (currentMarker.visible) {
                num++;

                // depth weights the offset by the rotation: at 0 degrees it equals screenY, at 90
                // degrees it equals screenX.
                currentMarker.depth = currentMarker.screenX * sinRot + currentMarker.screenY * cosRot;
            }
        }

        e_2.h();

        if (num == 0) {
            f();
            return;
        }

        // above 200 visible markers nothing is drawn and the listener is told once
        if (num > 200) {
            f();
            if (listener != null && !overflowed) {
                overflowed = true;
                listener.onVisibilityChanged(true);
            }
            return;
        }

        c.a(viewport.G);
        c.d_4 = -c.d_4;

        for (int i = 0; i < markerSet.n(); i++) {
            MapMarker marker = (MapMarker) markerSet.r().get(i);
            if (!marker.visible)
                continue;

            // Markers without a symbol are skipped here but were already counted, so they still
            // count toward both thresholds.
            d.e.d.h.g symbol = marker.a();
            if (symbol == null)
                continue;

            m it = m.i.d();

            //Use bitmap symbol instead of a symbol when we have too many markers on
            //the map.
            if (num > 50) {
                // Above 50 visible markers every sprite takes its bitmap from getSymbol and only
                // the c() and e() values from the marker's own symbol.
                it.f(marker.screenX, marker.screenY, marker.getSymbol(), symbol.c(), symbol.e());
            } else {
                // At 50 or fewer, symbol.f() decides whether the sprite is built with f from a()
                // or with h from d().
                if (symbol.f())
                    it.f(marker.screenX, marker.screenY, symbol.a(), symbol.c(), symbol.e());
                else
                    it.h(marker.screenX, marker.screenY, symbol.d(), symbol.c(), symbol.e());
            }

            it.g = symbol.b();

            batch.p(it);
        }

        e_2.u(batch);
        e_2.t();

        f();
        // A draw that follows an overflow clears the flag and reports false, so each overflow
        // produces one true and one false.
        if (listener != null && overflowed) {
            overflowed = false;
            listener.onVisibilityChanged(false);
        }
    }

    @Override
    protected void j(int flag) {

    }

    @Override
    public void k() {
        dirty = true;
    }
}
