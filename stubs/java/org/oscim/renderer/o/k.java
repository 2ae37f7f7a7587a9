// Stand-in for the VTM map library class RenderBuckets (org.oscim.renderer.bucket.RenderBuckets):
// holds the bucket of a renderer's pass.
package org.oscim.renderer.o;

public class k {
    private l bucket;

    /** Clears the buckets. */
    public void h() {
        if (bucket != null) {
            bucket.items.clear();
        }
        bucket = null;
    }

    /** Sets the bucket. */
    public void u(l bucket) {
        this.bucket = bucket;
    }

    /** Prepares the buckets for drawing. */
    public void t() {
    }
}
