// Stand-in for the VTM map library class AndroidBitmap (org.oscim.android.canvas.AndroidBitmap):
// wraps an Android bitmap.
package org.oscim.android.b;

import android.graphics.Bitmap;

public class a implements d.e.a.i.a {
    public final Bitmap a;

    public a(Bitmap bitmap) {
        this.a = bitmap;
    }
}
