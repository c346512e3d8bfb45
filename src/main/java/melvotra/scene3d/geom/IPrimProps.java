package melvotra.scene3d.geom;

/**
 * The display properties of a primitive, handed along with picks and element generation.
 */
public interface IPrimProps {
}
