package Common.Buffers;

import Common.AtolaLogger;
import Common.CopyBufferAllocationException;
import Common.Enums.AtolaLogType;
import Common.Helper;
import Common.Native;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Copy Buffers manager. Thread safe.
 */
public final class CopyBufferManager
{
    private static final int MAX_ALLOCATION_ATTEMPTS = 2500;
    private final Object __BuffersLock;
    private CopyBuffer[] __CommonBuffers;
    private ImmutableList<CopyBuffer[]> __NativeBuffers;

    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private CopyBufferManager()
    {
        __BuffersLock = new Object();
    }

    /**
     * Write currently allocated buffers status to logger
     */
    private void LogAllocatedBuffers()
    {
        if (AtolaLogger.IsLoggingNow(AtolaLogType.Buffers))
        {
            StringBuilder text = new StringBuilder();
            for (CopyBuffer copyBuffer : __CommonBuffers)
            {
                if (!copyBuffer.IsFree())
                {
                    text.append(copyBuffer.AliasName()).append(", ");
                }
            }
            if (__NativeBuffers != null)
            {
                for (CopyBuffer[] buffers : __NativeBuffers)
                {
                    for (CopyBuffer buffer : buffers)
                    {
                        if (!buffer.IsFree())
                        {
                            text.append(buffer.AliasName()).append(", ");
                        }
                    }
                }
            }
            AtolaLogger.Write(AtolaLogType.Buffers, "[STA] %s", text);
        }
    }

    /**
     * Allocation buffer
     * @param allocationCount Allocation count
     * @param owner Owner
     * @return Allocation buffer
     * @throws CopyBufferAllocationException Allocation exception
     */
    private CopyBuffer AllocateInternal(int allocationCount, Object owner, int portNumber) throws CopyBufferAllocationException
    {
        if (__CommonBuffers == null)
        {
            throw new CopyBufferAllocationException("CopyBufferManager is not configured");
        }
        CopyBuffer result = null;
        int iteration = 0;
        while (result == null)
        {
            if (iteration > MAX_ALLOCATION_ATTEMPTS)
            {
                throw new CopyBufferAllocationException("CopyBuffer allocation timeout: " + Thread.currentThread().getName());
            }
            synchronized (__BuffersLock)
            {
                result = SearchBuffer(CopyBufferState.Free, portNumber);
                if (result != null)
                {
                    result.SetByteBufferCompressed(false);
                    result.Allocate(allocationCount, owner);
                }
            }
            if (result == null)
            {
                Helper.ThreadSleep(1L);
            }
            iteration++;
        }
        return result;
    }

    /**
     * Search buffer by state and source port number
     * @param state Buffer state for search
     * @param portNumber Port number for search
     * @return If successfully, return CopyBuffer instance; If not, return null;
     */
    private CopyBuffer SearchBuffer(CopyBufferState state, int portNumber)
    {
        // Negative port number selects common buffers, otherwise native buffers of that port
        CopyBuffer[] buffers = portNumber < 0 ? __CommonBuffers : __NativeBuffers.get(portNumber);
        for (CopyBuffer copyBuffer : buffers)
        {
            if (copyBuffer.State().equals(state))
            {
                return copyBuffer;
            }
        }
        return null;
    }

    /**
     * Free buffer which is allocated by owner
     * @param buffer Buffer to free
     * @param owner Owner of buffer
     */
    private void FreeInternal(CopyBuffer buffer, Object owner)
    {
        while (buffer.State() != CopyBufferState.Free && owner.equals(buffer.Owner()))
        {
            buffer.Free();
        }
    }

    /**
     * Free buffer.
     * @param poolBuffer Buffer to free
     * @param buffer Buffer to free
     * @return If successfully, return true, else false
     */
    private boolean FreeInternal(CopyBuffer poolBuffer, CopyBuffer buffer)
    {
        if (poolBuffer.equals(buffer))
        {
            buffer.Free();
            return true;
        }
        return false;
    }

    /** Возвращает экземпляр класса CopyBufferManager. */
    public static CopyBufferManager Instance()
    {
        return __Instance;
    }

    /**
     * Configure buffer manager
     * @param count Buffers count
     * @param bufferSize Buffer size
     */
    public void Configure(int count, int bufferSize, ImmutableList<CopyBuffer[]> nativeBuffers)
    {
        if (bufferSize <= 0)
        {
            throw new IllegalArgumentException("bufferSize <= 0");
        }
        if (count <= 0)
        {
            throw new IllegalArgumentException("count <= 0");
        }
        synchronized (__BuffersLock)
        {
            // No native buffers are kept as an empty list, which every loop over them accepts
            __NativeBuffers = nativeBuffers != null ? nativeBuffers : ImmutableList.of();
            __CommonBuffers = new CopyBuffer[count];
            for (int i = 0; i < __CommonBuffers.length; i++)
            {
                __CommonBuffers[i] = new CopyBuffer(bufferSize, Integer.toString(i));
            }
        }
    }

    /**
     * Allocate buffer
     * @param allocationCount Allocation count
     * @param owner Buffer owner instance
     * @return CopyBuffer instance
     */
    public CopyBuffer AllocateCommonBuffer(int allocationCount, Object owner) throws CopyBufferAllocationException
    {
        if (allocationCount < 1)
        {
            throw new IllegalArgumentException("allocationCount < 1");
        }
        if (owner == null)
        {
            throw new IllegalArgumentException("owner");
        }
        CopyBuffer result = AllocateInternal(allocationCount, owner, -1);
        return result;
    }

    /**
     * Allocate buffer for allocateble
     * @param allocateble Buffer allocateble
     * @return CopyBuffer instance
     */
    public CopyBuffer Allocate(CopyBufferAllocatable allocateble) throws CopyBufferAllocationException
    {
        return allocateble.NativePortNumber() >= 0
                ? AllocateNativeBuffer(1, allocateble, allocateble.NativePortNumber())
                : AllocateCommonBuffer(1, allocateble);
    }

    /**
     * Allocate native buffer
     * @param allocationCount Allocation count
     * @param owner Buffer owner instance
     * @param portNumber Port number
     * @return CopyBuffer instance
     */
    public CopyBuffer AllocateNativeBuffer(int allocationCount, Object owner, int portNumber) throws CopyBufferAllocationException
    {
        Preconditions.checkArgument(allocationCount > 0);
        Preconditions.checkNotNull(owner);
        Preconditions.checkNotNull(__NativeBuffers);
        Preconditions.checkArgument(portNumber >= 0 && portNumber < __NativeBuffers.size());
        CopyBuffer result = AllocateInternal(allocationCount, owner, portNumber);
        // native block size is always 2 Mb
        result.SetSize(2 * 1024 * 1024);
        return result;
    }

    /**
     * Allocate native buffer
     * @param owner Allocating owner
     * @param portNumber Port number
     * @return Copy buffer
     * @throws CopyBufferAllocationException Exception
     */
    public CopyBuffer AllocateNativeBuffer(Object owner, int portNumber) throws CopyBufferAllocationException
    {
        return AllocateNativeBuffer(1, owner, portNumber);
    }

    /**
     * Free specified buffer
     * @param buffer Buffer to free
     */
    public void Free(CopyBuffer buffer)
    {
        if (buffer == null)
        {
            return;
        }
        if (buffer.IsFree())
        {
            return;
        }
        try
        {
            synchronized (__BuffersLock)
            {
                // search and free native buffer
                if (buffer.IsNative())
                {
                    for (CopyBuffer[] buffers : __NativeBuffers)
                    {
                        for (CopyBuffer poolBuffer : buffers)
                        {
                            if (FreeInternal(poolBuffer, buffer))
                            {
                                return;
                            }
                        }
                    }
                }
                // search and free common buffer
                else
                {
                    for (CopyBuffer poolBuffer : __CommonBuffers)
                    {
                        if (FreeInternal(poolBuffer, buffer))
                        {
                            return;
                        }
                    }
                }
            }
        }
        finally
        {
            LogAllocatedBuffers();
        }
    }

    /**
     * Free all buffers by owner
     * @param owner Buffers owner
     */
    public void FreeAll(Object owner)
    {
        if (owner == null)
        {
            throw new IllegalArgumentException("owner");
        }
        if (__CommonBuffers == null)
        {
            return;
        }
        synchronized (__BuffersLock)
        {
            for (CopyBuffer buffer : __CommonBuffers)
            {
                FreeInternal(buffer, owner);
            }
            for (CopyBuffer[] buffers : __NativeBuffers)
            {
                for (CopyBuffer buffer : buffers)
                {
                    FreeInternal(buffer, owner);
                }
            }
        }
        AtolaLogger.Write("[FRE] All copy buffers made FREE for owner: " + owner.toString());
        LogAllocatedBuffers();
    }

    /**
     * Forced make FREE all buffers. Honest method for emergency situations.
     */
    public void FreeAllIgnoringOwners()
    {
        synchronized (__BuffersLock)
        {
            for (CopyBuffer buffer : __CommonBuffers)
            {
                while (buffer.State() != CopyBufferState.Free)
                {
                    buffer.Free();
                }
            }
            for (CopyBuffer[] buffers : __NativeBuffers)
            {
                for (CopyBuffer buffer : buffers)
                {
                    while (buffer.State() != CopyBufferState.Free)
                    {
                        buffer.Free();
                    }
                }
            }
        }
        AtolaLogger.Write(AtolaLogType.Buffers, "[FRE] All copy buffers made FREE ignoring owner");
        LogAllocatedBuffers();
    }

    /**
     * Gets buffers state as text
     * @return Buffers state as text
     */
    public String GetBuffersState()
    {
        StringBuilder result = new StringBuilder();
        synchronized (__BuffersLock)
        {
            result.append(GetBuffersStateInternal(__CommonBuffers));
            result.append("\n--- Native ---\n\n");
            for (CopyBuffer[] bufferSet : __NativeBuffers)
            {
                result.append(GetBuffersStateInternal(bufferSet));
            }
        }
        return result.toString();
    }

    /**
     * Returns buffers state
     * @param buffers Buffers to check
     * @return Buffers state as text
     */
    private String GetBuffersStateInternal(CopyBuffer[] buffers)
    {
        StringBuilder allocated = new StringBuilder();
        StringBuilder additionalInfo = new StringBuilder();
        int totalAllocated = 0;
        for (CopyBuffer buffer : buffers)
        {
            if (buffer.State() == CopyBufferState.Allocated)
            {
                totalAllocated++;
                allocated.append(buffer.AliasName()).append(" ");
                additionalInfo.append(buffer.toString()).append("\n\n");
            }
        }
        return String.format("[%d/%d] %s\n\n%s", totalAllocated, buffers.length,
                allocated.toString(), additionalInfo.toString());
    }

    /**
     * Compress and allocate buffer specified by owner
     * @param bufferToCompress Buffer to be compressed
     * @param owner Allocation owner
     * @return Compressed buffer which is allocated
     */
    public CopyBuffer AllocateCompressedBuffer(CopyBuffer bufferToCompress, Object owner) throws CopyBufferAllocationException
    {
        if (owner == null)
        {
            throw new IllegalArgumentException("owner");
        }
        if (bufferToCompress == null)
        {
            throw new IllegalArgumentException("bufferToCompress");
        }
        if (bufferToCompress.Buffer() == null)
        {
            throw new IllegalArgumentException("bufferToCompress.ByteBuffer()");
        }
        CopyBuffer compressed = AllocateCommonBuffer(1, owner);
        int compressionPercent = 75;
        int bufferSize = bufferToCompress.Size();
        int compressedBufferSize = Native.CompressBufferLZ4(bufferToCompress.Buffer(),
                bufferSize, compressed.Buffer(), compressionPercent);
        if (compressedBufferSize == 0 || compressedBufferSize >= bufferSize)
        {
            // If Compressed size is not changed (not compressed!) - return original buffer
            Free(compressed);
            bufferToCompress.SetByteBufferCompressed(false);
            return bufferToCompress;
        }
        else
        {
            // prepare compressed buffer
            compressed.SetByteBufferCompressed(true);
            compressed.SetResultAndSize(bufferToCompress.Result(), compressedBufferSize);
            // Return compressed buffer instead of non-compressed
            Free(bufferToCompress);
            return compressed;
        }
    }

    /**
     * Get native buffer from pull by index
     * @param bufferIndex Index of buffer
     * @return Buffer, is it is found, or null
     */
    public CopyBuffer NativeBuffer(int bufferIndex)
    {
        Preconditions.checkArgument(bufferIndex >= 0);
        for (int i = 0; i < __NativeBuffers.size(); i++)
        {
            CopyBuffer[] buffers = __NativeBuffers.get(i);
            for (int j = 0; j < buffers.length; j++)
            {
                if (buffers[j].ExternalIndex() == bufferIndex)
                {
                    return buffers[j];
                }
            }
        }
        return null;
    }
}
