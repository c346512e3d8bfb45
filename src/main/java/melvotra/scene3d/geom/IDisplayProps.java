package melvotra.scene3d.geom;

/**
 * The display properties of a whole displayed object, which a pickable may use when picked.
 */
public interface IDisplayProps
{
}
