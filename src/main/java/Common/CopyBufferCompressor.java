package Common;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

public class CopyBufferCompressor extends Thread {
    private final Object __Monitor;
    private CopyBuffer __Buffer;
    private Block __BlockOfSector;
    private TransferSource __Source;
    private boolean __Stopped;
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

        __Buffer = buffer;
        __BlockOfSector = block;
        __Source = source;

        synchronized (__Monitor) {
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
            if (__Buffer != null && __BlockOfSector != null && __Source != null) {
                try {
                    if (__Buffer.Result().DiskResult().equals(DiskResult.Ok)) {
                        __Buffer = CopyBufferManager.Instance().AllocateCompressedBuffer(__Buffer, this);
                    }
                } catch (CopyBufferAllocationException ex) {
                    AtolaLogger.WriteCritical(ex);
                }

                __Transferer.Transfer(__Source, __Buffer, __BlockOfSector);
            }

            synchronized (__Monitor) {
                try {
                    __Buffer = null;
                    __BlockOfSector = null;
                    __Source = null;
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
