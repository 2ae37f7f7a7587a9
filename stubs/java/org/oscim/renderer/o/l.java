// Stand-in for the VTM map library class SymbolBucket (org.oscim.renderer.bucket.SymbolBucket):
// collects the symbols of one pass.
package org.oscim.renderer.o;

import java.util.ArrayList;

public class l {
    final ArrayList<m> items = new ArrayList<>();

    /** Adds a symbol. */
    public void p(m item) {
        items.add(item);
    }
}
