/*
 * Runs a worker thread that takes one job at a time (source, buffer, block), replaces the buffer
 * with a compressed one when its disk result is Ok, and hands it to the transferer.
 * UpdateAndTransfer, called from other threads, waits until the previous job's fields are cleared,
 * then sets all three under __Monitor and wakes the worker. run transfers the job, clears the
 * fields and waits again, so the three volatile fields are the only hand-off and a new job can be
 * posted only after the last one is cleared. Stop sets the flag and wakes the worker so run exits.
 */
package Common;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

public class CopyBufferCompressor extends Thread {
    private final Object __Monitor;
    private volatile CopyBuffer __Buffer;
    private volatile Block __BlockOfSector;
    private volatile TransferSource __Source;
    private volatile boolean __Stopped;
    private final IBlockTransferer __Transferer;

    public CopyBufferCompressor(IBlockTransferer transferer) {
        __Monitor = new Object();

        if (transferer == null) {
            throw new IllegalArgumentException("transferer");
        }

        setName("BufferCompressor");

        __Transferer = transferer;

        __Buffer = null;
        __BlockOfSector = null;
        __Source = null;
        __Stopped = false;
    }

    public void UpdateAndTransfer(TransferSource source, CopyBuffer buffer, Block block) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }

        // Wait until the previous job has been taken
        while (__Buffer != null || __BlockOfSector != null || __Source != null) {
            Helper.ThreadSleep(1L);
        }

        synchronized (__Monitor) {
            __Buffer = buffer;
            __BlockOfSector = block;
            __Source = source;
            __Monitor.notify();
        }
    }

    public void Stop() {
        synchronized (__Monitor) {
            __Stopped = true;
            __Monitor.notify();
        }
    }

    @Override
    public void run() {
        while (!__Stopped) {
            boolean transferred = false;
            if (__Buffer != null && __BlockOfSector != null && __Source != null) {
                try {
                    if (__Buffer.Result().DiskResult().equals(DiskResult.Ok)) {
                        // If allocation fails, the error is logged and the original uncompressed
                        // buffer is transferred instead.
                        __Buffer = CopyBufferManager.Instance().AllocateCompressedBuffer(__Buffer, this);
                    }
                } catch (CopyBufferAllocationException ex) {
                    AtolaLogger.WriteCritical(ex);
                }

                __Transferer.Transfer(__Source, __Buffer, __BlockOfSector);
                transferred = true;
            }

            synchronized (__Monitor) {
                try {
                    // A whole job handed over after the check above is kept for the next pass
                    if (!transferred && __Buffer != null && __BlockOfSector != null && __Source != null) {
                        continue;
                    }
                    __Buffer = null;
                    __BlockOfSector = null;
                    __Source = null;
                    // The flag is checked under the lock, so a Stop that arrives during a
                    // transfer, whose notify found no waiter, still ends the loop instead of
                    // leaving the worker waiting forever.
                    if (!__Stopped) {
                        __Monitor.wait();
                    }
                } catch (InterruptedException ex) {
                    AtolaLogger.WriteError(ex);
                }
            }
        }
    }
}
