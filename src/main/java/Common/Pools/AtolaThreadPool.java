/*
 * Lazily creates one process-wide executor of eight fixed threads and passes runnables to it,
 * either with no handle or with a Future to wait on or cancel.
 */
package Common.Pools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AtolaThreadPool
{
    private static AtolaThreadPool __Instance;
    private final ExecutorService __ThreadPool;

    private AtolaThreadPool()
    {
        __ThreadPool = Executors.newFixedThreadPool(8);
    }

    /**
     * synchronized keeps two first callers from each creating a pool with its own eight threads.
     */
    public static synchronized AtolaThreadPool Instance()
    {
        if (__Instance == null)
        {
            __Instance = new AtolaThreadPool();
        }
        return __Instance;
    }

    public void Run(Runnable runnable)
    {
        if (runnable == null)
        {
            throw new IllegalArgumentException("runnable");
        }
        __ThreadPool.execute(runnable);
    }

    public Future RunWithReturn(Runnable runnable)
    {
        if (runnable == null)
        {
            throw new IllegalArgumentException("runnable");
        }
        return __ThreadPool.submit(runnable);
    }
}
