package melvotra.util;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Logger;

import melvotra.io.TeciLogging;
import melvotra.units.UnitDouble;

/**
 * Some extenstions to the base Properties class
 * 
 */
public class TeciProps extends Properties implements IPropertySet
{
    private static final long serialVersionUID = 1627570311014649849L;
    private static final Logger LOGGER = Logger.getLogger(TeciProps.class.getSimpleName());

    /**
     * basic constructor
     */
    public TeciProps()
    {
        super();
    }

    /**
     * construct with a set of default properties
     * 
     * @param parent
     */
    public TeciProps(Properties parent)
    {
        super(parent);
    }

    /**
     * test whether these property values are a superset of these values
     * 
     * @param props the properties to compare
     * 
     * @return true if this set has the same values as this property set (there may be more values, but any duplicates must be equal)
     */
    @SuppressWarnings("javadoc")
    public boolean partialEquals(Properties props)
    {
        for (Map.Entry<Object, Object> entry : props.entrySet())
        {
            // Hashtable.get sees only this table's own entries, not the defaults given to the
            // constructor. Values must match exactly by equals, so "1" does not equal 1.
            Object thisVal = get(entry.getKey());
            if (!Objects.equals(thisVal, entry.getValue())) return false;
        }
        return true;
    }
    
    ///////////
    // BASIC //
    ///////////
    @Override
    public <T> boolean isDefined(Prop<T> prop)
    {
        // containsKey also ignores the defaults. A key present only in the parent reports
        // undefined, even though get(prop) still finds it through getProperty.
        return containsKey(prop.key);
    }

    protected <T> T get(String prop, T dval, Class<T> type)
    {
        // A null default carries no type, so the explicit class is used to build the property in
        // that case.
        return get((dval == null) ? new TypedProp<T>(prop, type) : new TypedProp<T>(prop, dval));
    }

    /**
     * Get the value of this property
     * 
     * @param prop
     * @return
     */
    @Override
    public <T> T get(Prop<T> prop)
    {
        // Only TypedProp is handled. With assertions off, any other Prop fails at the cast with a
        // ClassCastException.
        assert prop instanceof TypedProp;
        return get((TypedProp<T>) prop);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(TypedProp<T> prop)
    {
    	return get(prop, TextProps.getParser(prop));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop, TextProps.IParser<T> parser)
    {
        // getProperty searches the defaults chain. It returns null for a value that is not a
        // String, and this method then returns the default.
        String sval = getProperty((String) prop.key);
        if (sval == null) return prop.defVal;
        try
        {
            // With no parser, even a present value yields the default.
            if (parser != null) return parser.parse(sval); // wrapped in a try block in case of format problems
        }
        catch (Throwable t)
        {
            // Any Throwable from the parser is logged and turned into the default, so a malformed
            // value never reaches the caller.
            TeciLogging.log(LOGGER, t);
        }
        return prop.defVal;
    }

    /**
     * Get the enum value
     * 
     * @param prop
     * @param type
     * @return
     */
    public <T extends Enum<T>> T getEnum(Prop<String> prop, Class<T> type)
    {
        String sval = get(prop);
        if (sval == null) return null;
        try
        {
            // Matching is exact and case-sensitive. If the default is not a valid constant either,
            // the valueOf below throws uncaught.
            return Enum.valueOf(type, sval);
        }
        catch (IllegalArgumentException t)
        {
            TeciLogging.log(LOGGER, t);
            if (prop.defVal == null) return null;
            return Enum.valueOf(type, prop.defVal);
        }
    }

    /**
     * get this property as a boolean
     * 
     * @param prop
     *            to get
     * @param dval
     *            the default values
     * @return the boolean
     */
    public boolean getBoolean(String prop, boolean dval)
    {
        return get(prop, dval, Boolean.class).booleanValue();
    }

    /**
     * get this property as a boolean
     * 
     * @param prop
     *            to get
     * @return the boolean
     */
    public boolean getBoolean(Prop<Boolean> prop)
    {
        // Unboxing throws NullPointerException when the result is null, for example when the key
        // is absent and the Prop's default is null. The same holds for the other primitive
        // getters.
        return get(prop).booleanValue();
    }

    /**
     * get this property as an int
     * 
     * @param prop
     *            to get
     * @param dval
     *            the default values
     * @return the int
     */
    public int getInt(String prop, int dval)
    {
        return get(prop, dval, Integer.class).intValue();
    }

    /**
     * get this property as an int
     * 
     * @param prop
     *            to get
     * @return the int
     */
    public int getInt(Prop<Integer> prop)
    {
        return get(prop).intValue();
    }

    /**
     * get this property as a long
     * 
     * @param prop
     *            to get
     * @param dval
     *            the default values
     * @return the long
     */
    public long getLong(String prop, long dval)
    {
        return get(prop, dval, Long.class).longValue();
    }

    /**
     * get this property as a long
     * 
     * @param prop
     *            to get
     * @return the long
     */
    public long getLong(Prop<Long> prop)
    {
        return get(prop).longValue();
    }

    /**
     * get this property as a float
     * 
     * @param prop
     *            to get
     * @param dval
     *            the default values
     * @return the float
     */
    public float getFloat(String prop, float dval)
    {
        return get(prop, dval, Float.class).floatValue();
    }

    /**
     * get this property as a float
     * 
     * @param prop
     *            to get
     * @return the float
     */
    public float getFloat(Prop<Float> prop)
    {
        return get(prop).floatValue();
    }

    /**
     * get this property as a double
     * 
     * @param prop
     *            to get
     * @param dval
     *            the default values
     * @return the double
     */
    public double getDouble(String prop, double dval)
    {
        return get(prop, dval, Double.class).doubleValue();
    }

    /**
     * get this property as a double
     * 
     * @param prop
     *            to get
     * @return the double
     */
    public double getDouble(Prop<Double> prop)
    {
        return get(prop).doubleValue();
    }

    /**
     * get this property as a string
     * 
     * @param prop
     *            to get
     * @param dval
     *            the default values
     * @return the String
     */
    public String getString(String prop, String dval)
    {
        return get(prop, dval, String.class);
    }

    /**
     * get this property as a string
     * 
     * @param prop
     *            to get
     * @return the String
     */
    public String getString(Prop<String> prop)
    {
        return get(prop);
    }
    
    /**
     * get this property as a UnitDouble
     * 
     * @param prop to get
     * @return the UnitDouble
     */
    public UnitDouble getUnitDouble(Prop<UnitDouble> prop)
    {
        return get(prop);
    }
    
    /**
     * get this property as a UnitDouble
     * 
     * @param key of the property
     * @param dval the default
     * @return the UnitDouble
     */
    public UnitDouble getUnitDouble(String key, UnitDouble dval)
    {
        return get(key, dval, UnitDouble.class);
    }

    /**
     * set the value of this property
     * 
     * @param prop
     * @param val
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> void set(Prop<T> prop, T val)
    {
        // A TypedProp is written through its formatter. Any other Prop falls back to toString()
        // via set(String, Object), where null removes the key.
        if (prop instanceof TypedProp) // we have a formatter available...
            set((TypedProp<T>) prop, val);
        else
            set(prop.key.toString(), val);
    }

    public <T> void set(TypedProp<T> prop, T val)
    {
    	set(prop, val, TextProps.getFormatter(prop));
    }

    public <T> void set(Prop<T> prop, T val, Function<T, String> formatter)
    {
        // Properties, as a Hashtable, rejects null values, so the formatter must return a non-null
        // string for val.
        String sval = formatter.apply(val);
        setProperty(prop.key.toString(), sval);
    }

    /**
     * set the value of this property
     * 
     * @param prop
     * @param val
     */
    public void set(String prop, Object val)
    {
        // A null val removes the key instead of being stored, because a Hashtable cannot hold null
        // values.
        if (val == null)
            remove(prop);
        else
            setProperty(prop, val.toString());
    }

    @Override
    public <T> void remove(Prop<T> prop)
    {
        // Only this table's own entry is removed. A value in the defaults becomes visible again
        // through getProperty.
        remove(prop.key);
    }

}
