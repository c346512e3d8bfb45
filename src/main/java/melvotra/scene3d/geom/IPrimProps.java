package melvotra.scene3d.geom;

import java.awt.Color;

/**
 * The display properties of a primitive, handed along with picks and element generation.
 */
public interface IPrimProps {
    /** plain properties: grey, opaque, default line width, two-sided */
    IPrimProps DEF = new GenericProps(Color.GRAY, null, 1.0, -1, 1.0, 0);

    /** @return whether the option bit is set (2: one-sided, so only its front side is seen) */
    boolean testOptions(int bit);

    /** display properties held as plain values */
    public static class GenericProps implements IPrimProps {
        public final Color color;
        /** the material, or null for the plain color */
        public final IMatAttrs material;
        /** 1 opaque, 0 clear */
        public final double opacity;
        /** in pixels, -1 for the default */
        public final int lineWidth;
        public final double pointSize;
        /** option bits, see {@link #testOptions(int)} */
        public final int options;

        public GenericProps(Color color, IMatAttrs material, double opacity, int lineWidth, double pointSize, int options) {
            this.color = color;
            this.material = material;
            this.opacity = opacity;
            this.lineWidth = lineWidth;
            this.pointSize = pointSize;
            this.options = options;
        }

        @Override
        public boolean testOptions(int bit) {
            // bit may hold several bits; the result is true if any of them is set. With options 3,
            // testOptions(2) is true.
            return (options & bit) != 0;
        }
    }
}
