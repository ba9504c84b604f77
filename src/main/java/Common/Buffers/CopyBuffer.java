package Common.Buffers;

import Common.AtolaLogger;
import Common.DiskResultWithData;
import Common.Enums.AtolaLogType;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Native;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.nio.ByteBuffer;

/**
 * Used for keeping data for read commands.
 */
public class CopyBuffer implements AutoCloseable {
    //
    // Fields
    //

    private DiskResultWithData __DiskResultWithData;

    private ByteBuffer __Buffer;

    private int __Size;

    private Thread __ThreadAllocator;

    private CopyBufferState __State = CopyBufferState.Free;

    private boolean __IsByteBufferCompressed = false;

    private Object __Owner;
    private Object __LastOwner;
    private volatile int __AllocationCount;

    private String __AliasName = "";

    private int __ExternalIndex = -1;

    //
    // Constructors
    //

    /**
     * Creates new copy buffer with copyBufferSize
     * Copy buffer should be allocated by pool.
     * @param copyBufferSize buffer size
     */
    public CopyBuffer(int copyBufferSize) {
        if (copyBufferSize <= 0) {
            throw new IllegalArgumentException("copyBufferSize <= 0");
        }
        __Buffer = ByteBuffer.allocateDirect(copyBufferSize);
        __DiskResultWithData = null;
        __Size = copyBufferSize;
    }

    public CopyBuffer(CopyBuffer targetBuffer, int position, int limit){
        final ByteBuffer buffer = targetBuffer.Buffer();
        final int previousPosition = buffer.position();
        final int previousLimit = buffer.limit();

        try{
            buffer.position(position);
            buffer.limit(limit);
            __Buffer = buffer.slice();
            __Size = limit - position;
            __DiskResultWithData = null;

            __AllocationCount = targetBuffer.__AllocationCount;
            __AliasName = targetBuffer.__AliasName;
            __DiskResultWithData = targetBuffer.__DiskResultWithData;
            __ExternalIndex = targetBuffer.__ExternalIndex;
            __IsByteBufferCompressed = targetBuffer.__IsByteBufferCompressed;
            __LastOwner = targetBuffer.__LastOwner;
            __State = targetBuffer.__State;
            __ThreadAllocator = targetBuffer.__ThreadAllocator;
        }
        finally {
            buffer.position(previousPosition);
            buffer.limit(previousLimit);
        }
    }

    /**
     * Creates new copy buffer with copyBufferSize and alias name
     * @param copyBufferSize buffer size
     * @param aliasName alias name
     */
    public CopyBuffer(int copyBufferSize, String aliasName) {
        this(copyBufferSize);

        if(aliasName == null) {
            throw new IllegalArgumentException("aliasName");
        }

        __AliasName = aliasName;
    }

    /**
     * Creates new copy buffer with disk error result.
     * And size equals to zero.
     * @param result Disk result
     */
    public CopyBuffer(DiskResultWithData result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        __Buffer = null;
        __DiskResultWithData = result;
    }

    /**
     * Creates new copy buffer with disk error result.
     * And size equals to zero.
     * @param result Disk result
     */
    public CopyBuffer(DiskResult result) {
        this(DiskResultWithData.Create(result, 0));
    }

    public CopyBuffer(ByteBuffer byteBuffer, int externalIndex) {
        this(DiskResult.Ok);
        checkArgument(externalIndex >= 0);
        checkNotNull(byteBuffer);

        __AliasName = "N" + externalIndex;
        __ExternalIndex = externalIndex;
        __Buffer = byteBuffer;
        __Size = __Buffer.capacity();
    }

    //
    // Methods
    //

    /**
     * Resets copy buffer state to Free.
     * After this method copy buffer can be allocated.
     */
    void Free() {
        __AllocationCount--;
        if (__AllocationCount <= 0) {
            __State = CopyBufferState.Free;
            __Owner = null;
            AtolaLogger.Write(AtolaLogType.Buffers, "[FRE] %s", this);
        }
        else {
            AtolaLogger.Write(AtolaLogType.Buffers, "[FR-] %s", this);
        }
    }

    /**
     * Gets internal buffer
     * @return buffer
     */
    public ByteBuffer Buffer() {
        return __Buffer;
    }

    /**
     * Gets internal buffer's size
     * @return size
     */
    public int Size() {
        return __Size;
    }

    /**
     * Gets alias name
     */
    public String AliasName() {
        return __AliasName;
    }

    /**
     * Gets state of copy buffer
     * @return State of copy buffer
     */
    public final CopyBufferState State() {
        return __State;
    }

    /**
     * Gets disk result with disk data of single operation.
     */
    public final DiskResultWithData Result() {
        return __DiskResultWithData;
    }

    /**
     * Allocate copy buffer for operation.
     * After this method Free should be called.
     * In other case memory leak will be
     */
    public void Allocate(int allocationCount, Object owner) {
        if(owner == null)
            throw new IllegalArgumentException("owner");
        if(allocationCount <= 0) {
            throw new IllegalArgumentException("allocationCount <= 0");
        }

        __AllocationCount = allocationCount;
        __State = CopyBufferState.Allocated;
        __ThreadAllocator = Thread.currentThread();
        __Owner = owner;
        __LastOwner = owner;

        if(__Buffer.limit() != __Buffer.capacity()){
            __Buffer.limit(__Buffer.capacity());
        }

        AtolaLogger.Write(AtolaLogType.Buffers, "[ALL] %s", this);
    }

    /**
     * Copy data from internal byte buffer to another byte array.
     * @param byteData target byte array
     * @param offset offset from internal byte buffer
     */
    public void Get(byte[] byteData, int offset) {
        if(byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        if(byteData.length + offset > Size()) {
            throw new IllegalArgumentException("byteData.length + offset > DataSize()");
        }

        __Buffer.position(offset);
        __Buffer.get(byteData);
    }


    /**
     * Sets result and size of operation.
     * @param resultWithData Result with data of disk operation
     * @param dataSize Size of data
     */
    public void SetResultAndSize(DiskResultWithData resultWithData, int dataSize) {
        __DiskResultWithData = resultWithData;
        SetSize(dataSize);
    }

    /**
     * Fill internal buffer and size.
     * @param resultWithData result
     * @param dataSize size of data
     */
    public void Setup(DiskResultWithData resultWithData, int dataSize) {
        checkArgument(dataSize >= 0 && dataSize <= __Buffer.capacity());
        __DiskResultWithData = resultWithData;
        __Size = dataSize;
    }

    /**
     * Say whether copy buffer is free.
     * In other case it's allocated.
     * @return true, if free
     */
    public boolean IsFree() {
        return CopyBufferState.Free.equals(__State);
    }

    public void FillBuffer(byte[] bytes){
        if(bytes == null) {
            throw new IllegalArgumentException("bytes");
        }
        __Buffer.position(0);
        __Buffer.put(bytes);
    }

    public void FillBuffer(ByteBuffer buffer){
        checkNotNull(buffer);
        checkArgument(buffer.capacity() <= __Buffer.capacity());

        Native.CopyBuffer(buffer, __Buffer, 0, buffer.capacity());
    }

    public void Fill(int start, int count, byte val) {
        __Buffer.position(start);
        for(int i = 0; i < count; ++i) {
            __Buffer.put(start + i, val);
        }
    }

    public void FillWithZeroes(){
        EnsurePositionLimit();
        Fill(0, __Buffer.capacity(), (byte)0);
    }

    @Override
    public String toString() {
        return String.format("%s [%d]: %s | %d - %d - %s - %s - %s",
                __AliasName,
                __ExternalIndex,
                __DiskResultWithData == null ? "null" : __DiskResultWithData.DiskResult().name(),
                __AllocationCount,
                hashCode(),
                __ThreadAllocator == null ? "null" : __ThreadAllocator.getName(),
                __Owner == null ? "null" : __Owner,
                __LastOwner == null ? "null" : __LastOwner);
    }

    public String DataString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            result.append(__Buffer.get(i)).append(" ");
        }
        return result.toString();
    }

    public void SetByteBufferCompressed(boolean value) {
        __IsByteBufferCompressed = value;
    }

    public boolean IsByteBufferCompressed() {
        return __IsByteBufferCompressed;
    }

    public Object Owner() {
        return __Owner;
    }

    public Object LastOwner() {
        return __LastOwner;
    }


    public String DumpBytes(int offset, int count) {
        __Buffer.position(offset);
        byte[] firstBytes = new byte[count];
        __Buffer.get(firstBytes, 0, count);
        return Helper.BytesToHexView(firstBytes);
    }

    public Common.Enums.DiskResult DiskResult() {
        if (__DiskResultWithData == null) {
            return DiskResult.Error;
        }

        return __DiskResultWithData.DiskResult();
    }

    public int ExternalIndex() {
        return __ExternalIndex;
    }

    /**
     * Copies data from src to dst array with synchronization using buffer as mutex.
     * @param targetBuffer - target buffer
     * @param offset - offset
     * @param byteLength - length of data to copy
     */
    public void CopyWithTargetOffset(CopyBuffer targetBuffer, int offset, int byteLength) {
        checkArgument((offset >= 0) && ((offset + byteLength) <= targetBuffer.Size()));
        checkNotNull(targetBuffer);

        synchronized (__Buffer) {
            synchronized (targetBuffer.Buffer()) {
                targetBuffer.Buffer().position(offset);
                __Buffer.position(0);
                __Buffer.limit(byteLength);
                targetBuffer.Buffer().put(__Buffer);
                __Buffer.limit(__Size);
            }
        }
    }

    public void CopyWithThisOffset(CopyBuffer targetBuffer, int offset, int byteLength) {
        checkArgument((offset >= 0) && ((offset + byteLength) <= Size()));
        checkNotNull(targetBuffer);

        synchronized (__Buffer) {
            synchronized (targetBuffer.Buffer()) {
                targetBuffer.Buffer().position(0);
                __Buffer.position(offset);
                __Buffer.limit(offset + byteLength);
                targetBuffer.Buffer().put(__Buffer);
                __Buffer.limit(__Size);
            }
        }
    }

    public void SetSize(int transferSize) {
        checkArgument(transferSize >= 0 && transferSize <= __Buffer.capacity());
        __Size = transferSize;
        synchronized (__Buffer) {
            __Buffer.limit(transferSize);
        }
    }

    /**
     * Method sets limit equals to buffer Capacity
     * and sets Position to zero.
     */
    public void EnsurePositionLimit(){
        if(__Buffer.limit() == __Buffer.capacity() && __Buffer.position() == 0){
            return;
        }

        synchronized (__Buffer) {
            __Buffer.position(0);
            __Buffer.limit(__Buffer.capacity());
        }
    }

    public boolean IsNative(){
        return __ExternalIndex >= 0;
    }

    public void ShiftData(int offset, int transferSize){
        synchronized (__Buffer) {
            __Buffer.position(0);
            __Buffer.limit(__Buffer.capacity());

            for(int i = 0; i < transferSize; ++i){
                __Buffer.put(__Buffer.get(i + offset));
            }
        }
    }

    @Override
    public void close() {
        CopyBufferManager.Instance().Free(this);
    }

    public long OperationTimeInMicroseconds() {
        return __DiskResultWithData.OperationTime();
    }

    public boolean IsErrorDiskResult() {
        final DiskResult res = DiskResult();

        return (res == DiskResult.Error || res == DiskResult.Timeout);
    }
}
