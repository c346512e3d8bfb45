/*
 * Collects each part's element set with its primitive count, then finish joins them into one set
 * whose primitives follow the parts in the order added. For each element property found on any
 * part, and for each UV set name, the per-primitive sources are laid out part by part. A part that
 * holds fewer primitives than its count is padded with the default. d_parts and d_counts are read
 * together by index, so add must be called in the same order the geometries are joined.
 */
package melvotra.geometry.objs.elem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;

import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.ListMap;

/**
 * Joins the elements of geometries that are put together in turn, each with its number of primitives.
 */
public class ElementsBuilder {
    private final List<IPropertySet> d_parts = new ArrayList<>();
    private final List<Integer> d_counts = new ArrayList<>();

    public void add(IPropertySet elements, int primCount) {
        d_parts.add(elements);
        d_counts.add(primCount);
    }

    /** @return the joined elements: each property's sources in turn, defaults where a part lacks it */
    public IPropertySet finish() {
        Set<Prop<?>> props = new LinkedHashSet<>();
        Set<String> uvsets = new LinkedHashSet<>();
        for (IPropertySet part : d_parts) {
            props.addAll(((Elements) part).getProps());
            uvsets.addAll(part.get(Elements.UV).keySet());
        }
        // Starts from an empty changeable set; finalizeElements at the end gives NONE if nothing
        // ends up defined.
        IPropertySet result = Elements.copyOf(Elements.NONE);
        for (Prop<?> prop : props) {
            if (prop instanceof Elements.ElemProp)
                set(result, (Elements.ElemProp<?>) prop);
        }
        // UV holds a map of sources rather than one source, so each name is joined on its own,
        // with NO_UV for parts lacking that name.
        if (!uvsets.isEmpty()) {
            Map<String, IElemSource<Point2d>> uv = new ListMap<>();
            for (String name : uvsets) {
                List<IElemSource<Point2d>> parts = new ArrayList<>();
                for (IPropertySet part : d_parts)
                    parts.add(part.get(Elements.UV).getOrDefault(name, Elements.NO_UV));
                uv.put(name, join(parts, Elements.NO_UV));
            }
            result.set(Elements.UV, uv);
        }
        return Elements.finalizeElements(result);
    }

    private <T> void set(IPropertySet result, Elements.ElemProp<T> prop) {
        List<IElemSource<T>> parts = new ArrayList<>();
        for (IPropertySet part : d_parts)
            parts.add(part.get(prop));
        result.setIfNotDefault(prop, join(parts, prop.defVal));
    }

    private <T> IElemSource<T> join(List<IElemSource<T>> parts, IElemSource<T> defVal) {
        List<IElemSource<T>> prims = new ArrayList<>();
        for (int m = 0; m < parts.size(); m++) {
            IElemSource<T> src = parts.get(m);
            // Example: counts [2, 3] with a bounded one-primitive first source give [src0, defVal,
            // then three from the second part]; an unbounded source serves every index.
            for (int n = 0; n < d_counts.get(m); n++)
                prims.add(src.isUnbounded() || n < src.getNumPrims() ? src.getPrimSource(n) : defVal);
        }
        // With no primitives at all, the default stands for the whole property.
        return prims.isEmpty() ? defVal : Elements.concatenate(prims);
    }
}
