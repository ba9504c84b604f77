/*
 * Reuses arrays by exact length: Free parks an array under its length, and Allocate takes it back
 * or builds one by reflection.
 */
package Common.Pools;

import com.google.common.base.Preconditions;

import java.lang.reflect.Array;
import java.util.HashMap;

public class ArrayPool<T>
{
    private final HashMap<Integer, T[]> __SizeToArrayMap;
    private final Object __LockObject = new Object();

    public ArrayPool()
    {
        __SizeToArrayMap = new HashMap<>();
    }

    public T[] Allocate(Class<T> c, int size)
    {
        Preconditions.checkArgument(size > 0);
        T[] result;
        synchronized (__LockObject)
        {
            // remove hands the parked array to one caller only, with its old elements left in
            // place.
            result = __SizeToArrayMap.remove(size);
            if (result == null)
            {
                result = (T[])Array.newInstance(c, size);
            }
        }
        return result;
    }

    public void Free(T[] array)
    {
        Preconditions.checkNotNull(array);
        synchronized (__LockObject)
        {
            // One array per length is kept; a second of the same length replaces the first.
            __SizeToArrayMap.put(array.length, array);
        }
    }
}
