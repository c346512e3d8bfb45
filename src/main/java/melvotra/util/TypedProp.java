package melvotra.util;

/**
 * A property that knows the type of its value, so that it can be stored as text.
 *
 * @param <T> the value type
 */
public class TypedProp<T> extends IPropertySet.Prop<T>
{
    /** the type of the value */
    public final Class<T> type;

    /**
     * @param key the key
     * @param defVal the default value, not null: it gives the type
     */
    @SuppressWarnings("unchecked")
    public TypedProp(String key, T defVal)
    {
        super(key, defVal);
        // getClass gives the runtime class of the default, so a subclass default types the
        // property as that subclass; a null default throws here.
        this.type = (Class<T>) defVal.getClass();
    }

    /**
     * @param key the key
     * @param type the value type; the default is null
     */
    public TypedProp(String key, Class<T> type)
    {
        super(key, null);
        this.type = type;
    }
}
