// Stand-in for the VTM map library class SymbolItem (org.oscim.renderer.bucket.SymbolItem): one
// symbol at a position.
package org.oscim.renderer.o;

import android.graphics.PointF;

public class m {
    /** Stand-in for the item pool (SyncPool). */
    public static final class a {
        /**
         * Always builds a new item, whereas VTM's SyncPool hands back a released item before
         * creating one.
         */
        public m d() {
            return new m();
        }
    }

    public static final a i = new a();

    public float x;
    public float y;
    public d.e.a.i.a bitmap;
    public PointF offset;
    public boolean billboard;
    /** Rotation in degrees. */
    public float g;

    /** Sets a bitmap symbol. */
    public void f(float x, float y, d.e.a.i.a bitmap, PointF offset, boolean billboard) {
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.offset = offset;
        this.billboard = billboard;
    }

    /** Sets a texture-region symbol. */
    public void h(float x, float y, d.e.a.i.a region, PointF offset, boolean billboard) {
        f(x, y, region, offset, billboard);
    }
}
