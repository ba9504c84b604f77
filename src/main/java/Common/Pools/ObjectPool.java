/*
 * Recycles objects through a last-in-first-out stack: Allocate pops a freed object or asks the
 * factory for a new one, Free pushes it back, and close applies the optional clean-up function to
 * each object still pooled, all under one lock.
 */
package Common.Pools;

import Common.IObjectFactory;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.util.Stack;

public class ObjectPool<T> implements AutoCloseable
{
    private final Stack<T> __Pool;
    private final IObjectFactory<T> __Factory;
    private final Object __Locker;
    private final Function<T,?> __ClearUpFunction;

    public ObjectPool(IObjectFactory<T> factory)
    {
        __Pool = new Stack<>();
        __Locker = new Object();
        __Factory = Preconditions.checkNotNull(factory);
        // Without a clean-up function, close returns at once and leaves pooled objects untouched.
        __ClearUpFunction = null;
    }

    public ObjectPool(IObjectFactory<T> factory, Function<T,?> cleanUpFunction)
    {
        __Pool = new Stack<>();
        __Locker = new Object();
        __Factory = Preconditions.checkNotNull(factory);
        __ClearUpFunction = cleanUpFunction;
    }

    public T Allocate()
    {
        synchronized (__Locker)
        {
            if (__Pool.empty())
            {
                return __Factory.Create();
            }
            else
            {
                return __Pool.pop();
            }
        }
    }

    public void Free(T object)
    {
        Preconditions.checkNotNull(object);
        synchronized (__Locker)
        {
            // The object is pushed as it is, so a later Allocate returns it in the state it was
            // freed.
            __Pool.push(object);
        }
    }

    @Override
    public void close()
    {
        if (__ClearUpFunction == null)
        {
            return;
        }

        synchronized (__Locker)
        {
            while (__Pool.size() > 0)
            {
                // Objects handed out and not yet freed are outside the stack and are not cleaned
                // up here.
                __ClearUpFunction.apply(__Pool.pop());
            }
        }
    }
}
