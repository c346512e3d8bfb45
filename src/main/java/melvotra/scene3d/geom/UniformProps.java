package melvotra.scene3d.geom;

/**
 * The same display properties for every primitive.
 */
public class UniformProps implements IPropsSrc
{
    private final IPrimProps d_props;

    public UniformProps(IPrimProps props)
    {
        d_props = props;
    }

    @Override
    public IPrimProps get(int primIx)
    {
        // The index is not checked: every index, even one out of range, gives the same props.
        return d_props;
    }
}
