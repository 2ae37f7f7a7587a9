// Stand-in for the VTM map library class GLViewport (org.oscim.renderer.GLViewport): the map
// position of the frame being drawn.
package org.oscim.renderer;

import d.e.b.f;

public class h {
    public final f G = new f();
    private final f last = new f();
    private boolean first = true;

    /** True when G differs from the position seen at the previous call. */
    public boolean r() {
        boolean changed = first || G.a != last.a || G.b != last.b || G.c != last.c
                || G.d_4 != last.d_4;
        first = false;
        last.a(G);
        return changed;
    }
}
