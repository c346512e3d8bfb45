package melvotra.scene3d.geom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import melvotra.image.IImage;

/** the read-only attributes of a material; values equal to a prop's default are not stored */
public class MatAttrs implements IMatAttrs
{
    /**
     * Keyed by prop.key. A prop that is missing here reads as its default.
     */
    private final Map<Object, Object> d_vals = new HashMap<>();

    /** @param vals prop, value, prop, value ... */
    public MatAttrs(List<Object> vals)
    {
        // The list is read in pairs, so it must hold an even number of entries: a prop at each
        // even index, with its value right after it.
        for (int i = 0; i < vals.size(); i += 2)
        {
            Prop<?> prop = (Prop<?>) vals.get(i);
            // Values equal to the default are dropped, so isDefined stays false for them.
            if (!Objects.equals(vals.get(i + 1), prop.defVal))
                d_vals.put(prop.key, vals.get(i + 1));
        }
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop)
    {
        return d_vals.containsKey(prop.key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Prop<T> prop)
    {
        // A stored null is returned as null and is not replaced by the default, since isDefined
        // uses containsKey.
        return isDefined(prop) ? (T) d_vals.get(prop.key) : prop.defVal;
    }

    @Override
    public <T> void set(Prop<T> prop, T val)
    {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public <T> void remove(Prop<T> prop)
    {
        throw new UnsupportedOperationException("read-only");
    }

    /** a copy of this material whose texture images are mapped by {@code imgMapper} */
    @Override
    public IMatAttrs saveImagesTo(Function<IImage, IImage> imgMapper)
    {
        List<Object> vals = new ArrayList<>();
        // Every prop in ALL is written, defaults included; the new constructor drops the defaults
        // again.
        for (MatProp<?> prop : ALL)
        {
            Object val = get(prop);
            vals.add(prop);
            // Only textures are rebuilt, keeping their UV set; every other value is passed on as
            // it is.
            vals.add(val instanceof Texture ? new Texture(imgMapper.apply(((Texture) val).image), ((Texture) val).uvSet) : val);
        }
        return new MatAttrs(vals);
    }
}
