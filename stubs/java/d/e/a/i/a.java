// Stand-in for the VTM map library interface Bitmap (org.oscim.backend.canvas.Bitmap).
package d.e.a.i;

public interface a {
}
