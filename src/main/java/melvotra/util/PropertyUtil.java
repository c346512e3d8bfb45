package melvotra.util;

import java.util.Collection;
import java.util.Objects;

/**
 * Used to get and set common properties on a collection of objects. If there are multiple objects, they must all have the same
 * property value to get that value, else a special "non-uniform" object is returned. Objects that don't have the property are ignored.
 * 
 */
public class PropertyUtil
{
    /**
     * special token object signalling that the objects have distinct values of this property. This is better than null to allow
     * meaningful use of null values.
     */
    public static final Object NON_UNIFORM = new Object();

    /**
     * special token object signalling that the general group of objects do not support this property. Note if SOME of the objects
     * support the property, then they will be checked for uniformity. This is if, NONE of the objects support the property.
     */
    public static final Object NOT_SUPPORTED = new Object();

    /**
     * common properties - one of which might be shared
     */
    public interface IProp<ObjT, PropT>
    {
        /**
         * get the class being set by this property
         * 
         * @return the class of objects that can set this property
         */
        public Class<ObjT> getType();

        /**
         * set the property value for an object
         * 
         * @param obj
         *            the object
         * @param value
         *            the property
         */
        public void set(ObjT obj, PropT value);

        /**
         * get this property value from an object. If the object does not support this property then return NOT_SUPPORTED. Note
         * that returning null is ok and is not the same as NOT_SUPPORTED.
         * 
         * @param obj
         *            the object
         * @return the value - null means ok. Return NOT_SUPPORTED if the object doesn't support this property.
         */
        public Object get(ObjT obj);

        /**
         * test if these two property values are equal
         * 
         * @param val1
         * @param val2
         * @return true if these property values are equal.
         */
        public boolean equal(PropT val1, PropT val2);
    }

    /**
     * convenience class for basic property implementation;
     * 
     * @param <ObjT>
     * @param <PropT>
     */
    public static abstract class AProp<ObjT, PropT> implements IProp<ObjT, PropT>
    {
        private final Class<ObjT> d_type;

        /**
         * construct a typed property - this assume that all classes/subclasses have this property. If a particular type does not
         * have the property, then return NOT_SUPPORTED as the value in a get call
         * 
         * @param type
         *            the class of objects that use this property
         */
        public AProp(Class<ObjT> type)
        {
            d_type = type;
        }

        @Override
        public Class<ObjT> getType()
        {
            return d_type;
        }

        @Override
        public boolean equal(PropT val1, PropT val2)
        {
            // Objects.equals treats two nulls as equal and calls val1.equals otherwise.
            return Objects.equals(val1, val2);
        }
    }

    /**
     * get this property value for a set of objects
     * 
     * @param objs
     *            the input objects
     * @return the property value if it is uniform or NON_UNIFORM if there are differences or NOT_SUPPORTED if none of the objects
     *         support the property.
     */
    public static <ObjT, PropT> Object getProperty(IProp<ObjT, PropT> prop, Collection<?> objs)
    {
        // NOT_SUPPORTED also means "no value seen yet". The first supported value replaces it.
        Object val = NOT_SUPPORTED; // we haven't support a node yet

        if (objs.isEmpty()) return val; // not supported

        // Objects not of the property's type are skipped, the same as objects whose get returns
        // NOT_SUPPORTED.
        for (Object obj : objs)
            if (prop.getType().isInstance(obj))
            {
                ObjT sobj = (ObjT) obj;
                Object val2 = prop.get(sobj);
                // A getter may itself report NON_UNIFORM, and that ends the scan at once.
                if (val2 == NON_UNIFORM) return NON_UNIFORM;
                if (val2 == NOT_SUPPORTED) continue;
                // null is a real value here. With AProp's default equal, values [null, null] give
                // null, [null, 3] give NON_UNIFORM, and [NOT_SUPPORTED, 5, 5] give 5.
                if (val == NOT_SUPPORTED) val = val2;
                else if (!prop.equal((PropT) val, (PropT) val2)) return NON_UNIFORM;
            }
        return val; // all the supported nodes had the same value
    }

    /**
     * change this property for a set of objects - note that ones that don't support this property, CANNOT be changed.
     * 
     * @param objs
     *            the input objects
     */
    public static <ObjT, PropT> void setProperty(IProp<ObjT, PropT> prop, PropT value, Collection<?> objs)
    {
        // Members of other types are left untouched.
        for (Object member : objs)
            if (prop.getType().isInstance(member))
            {
                prop.set((ObjT) member, value);
            }
    }
}
