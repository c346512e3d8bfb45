package melvotra.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.function.Supplier;

/**
 * A memory/CPU trade-off for values that are easy to recreate and take up lots of space. It caches values that are hard to compute but
 * unlikely to be needed, and makes memory/CPU be competing resources if memory is needed for other operations, it reverts to having
 * to compute the value. This can be used both for complex getters and setters as well as constructor side effects for caching that
 * doesn't depend on all the constructor arguments.
 * 
 *
 * @param <T>
 */
public class SoftCachedValue<T> implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;
	
	/**
	 * A transient field is null after deserialization, so the value is recomputed on the next get.
	 * d_isNull is serialized, so a cached null survives.
	 */
	private transient SoftReference<T> d_value;
	/**
	 * A cleared SoftReference and a cached null both read as null, so this flag records the null
	 * case.
	 */
	private boolean d_isNull = false;
	
	/**
	 * construct an empty value. Nothing is cached until cache() or get() is called.
	 */
	public SoftCachedValue() {
	}

    public SoftCachedValue(T defValue)
    {
        cache(defValue);
    }

	/**
	 * put this value into the cache - it will be used until either the garbage collection removes it or it is overwritten
	 * 
	 * @param value to cache
	 */
	public void cache(T value) {
        if ( value == null )
        {
            d_isNull = true;
            d_value = null;
        }
        else
        {
            d_isNull = false;
            d_value = new SoftReference<>(value);
        }
	}

    @SuppressWarnings("unchecked")
    @Override
    public SoftCachedValue<T> clone()
    {
        try
        {
            // This is a shallow copy that shares the same SoftReference. A later cache() or
            // clear() replaces the field only in the object it is called on.
            return (SoftCachedValue<T>) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            assert false;
            return null;
        }
    }
   
    /**
     * remove this value from the cache. Further calls to computeIfAbsent() will always create a value
     */
    public void clear()
    {
        d_isNull = false;
        d_value = null;
    }
    
    /**
     * test if this value is cached.
     * 
     * @return true if this value is cached (it might have been collected by the jvm tho...)
     */
    public boolean isCached()
    {
        // The result can go stale at once, because the collector may clear the referent right
        // after this check.
        return d_isNull || (d_value != null && d_value.get() != null);
    }
    
    /**
     * get the value if it is cached, otherwise create it with the supplier and cache it
     * 
     * @param supplier a function that creates this value if it is not cached
     * @return the cached value
     */
    public T get(Supplier<T> supplier)
    {
        if ( d_isNull ) return null;
        if ( d_value != null )
        {
            // The referent is read once into a local. A second d_value.get() could return null
            // after a collection.
            T val = d_value.get();
            if ( val != null ) return val;
        }
        
        // A null from the supplier is cached, so later calls return null without calling the
        // supplier again.
        T val = supplier.get();
        cache(val);
        return val;
    }
    
    /**
     * Get the value IF it is cached, otherwise create it using the supplier and cache it for later use. It won't be returned though.
     * 
     * @param supplier a function that creates this value if it is not cached
     */
    public void computeIfAbsent(Supplier<T> supplier)
    {
        get(supplier);
    }
}
