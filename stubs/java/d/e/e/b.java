// Stand-in for the VTM map library class Viewport (org.oscim.map.Viewport): the map position and
// the screen size, and the visible map area around the centre.
package d.e.e;

import d.e.b.f;

public class b {
    public final f a = new f();
    public int b;
    public int c;

    /**
     * Fills box with the four corners of the screen, grown by add on each side, as x/y pairs in
     * map pixels relative to the map centre (screen turned back by the bearing).
     */
    public void e(float[] box, float add) {
        float halfWidth = b / 2f + add;
        float halfHeight = c / 2f + add;
        double rad = Math.toRadians(a.d_4);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float[] sx = {-halfWidth, halfWidth, halfWidth, -halfWidth};
        float[] sy = {-halfHeight, -halfHeight, halfHeight, halfHeight};
        for (int i = 0; i < 4; i++) {
            box[i * 2] = sx[i] * cos + sy[i] * sin;
            box[i * 2 + 1] = -sx[i] * sin + sy[i] * cos;
        }
    }
}
