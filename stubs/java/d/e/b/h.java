// Stand-in for the VTM map library class Point (org.oscim.core.Point): a pair of doubles.
package d.e.b;

public class h {
    public double a;
    public double b;

    public h() {
    }
}
