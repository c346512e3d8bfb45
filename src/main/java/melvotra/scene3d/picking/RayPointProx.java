package melvotra.scene3d.picking;

/**
 * How near a picked point lies to the pick ray: its distance along the ray, then its distance from the ray. Nearer along
 * the ray comes first, then nearer to it.
 */
public class RayPointProx implements Comparable<RayPointProx> {
    private final double d_zDist;
    private final double d_rDist;

    public RayPointProx(double zDist, double rDist) {
        d_zDist = zDist;
        d_rDist = rDist;
    }

    /** the distance from the ray */
    public double getRDist() {
        return d_rDist;
    }

    @Override
    public int compareTo(RayPointProx o) {
        // Double.compare orders NaN after every number and -0.0 before 0.0, so the order is total.
        int c = Double.compare(d_zDist, o.d_zDist);
        return c != 0 ? c : Double.compare(d_rDist, o.d_rDist);
    }
}
