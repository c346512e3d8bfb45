package melvotra.util;

import java.util.Objects;

/**
 * A set of values, each stored under a {@link Prop} that gives its key and its default.
 */
public interface IPropertySet
{
    /**
     * a property key with the value used when the property is not defined
     *
     * @param <T> the value type
     */
    public static class Prop<T>
    {
        /** the key the value is stored under */
        public final Object key;
        /** the value of the property when it is not defined */
        public final T defVal;

        public Prop(Object key, T defVal)
        {
            // The key is what values are stored under; in a map-backed set such as MatAttrs, Props
            // with equal keys share one value.
            this.key = key;
            this.defVal = defVal;
        }
    }

    /**
     * @param prop the property
     * @return true if a value is stored for this property
     */
    public <T> boolean isDefined(Prop<T> prop);

    /**
     * @param prop the property
     * @return its value, or its default if it is not defined
     */
    public <T> T get(Prop<T> prop);

    /**
     * set the value of this property
     *
     * @param prop the property
     * @param val the new value
     */
    public <T> void set(Prop<T> prop, T val);

    /**
     * remove the value of this property, so that it has its default again
     *
     * @param prop the property
     */
    public <T> void remove(Prop<T> prop);

    /**
     * set the value of this property, or remove it when the value is its default
     *
     * @param prop the property
     * @param val the new value
     */
    public default <T> void setIfNotDefault(Prop<T> prop, T val)
    {
        // Objects.equals handles a null value or a null default. Removing a value equal to the
        // default, instead of storing it, keeps isDefined false.
        if (Objects.equals(val, prop.defVal))
            remove(prop);
        else
            set(prop, val);
    }
}
