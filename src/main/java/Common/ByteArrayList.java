/*
 * Keeps a growable list of bytes in a backing array, with a "fixed" mode in which the array is a
 * cache shared by every fixed list created on the same thread, instead of a new allocation. Fixed
 * lists never grow, because EnsureCapacity returns at once, so their capacity is whatever the
 * thread's cache array holds. Size counts the bytes written, and Get and Set check indexes against
 * it, not against the array length. Each list also carries link holders in a synchronized list, an
 * optional linked CopyBuffer with a free-after-send flag, and a last-allocation timestamp; this
 * class only stores and returns them.
 */
package Common;

import Common.Buffers.CopyBuffer;
import Common.Pools.LargeByteArrayPool;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ByteArrayList {
	public static boolean             USE_VERBOSE_LOGGING = false;

	/**
	 * Initial length of each thread's cache array; a fixed list that asks for more replaces the
	 * cache with a larger one.
	 */
	private static final int          STARTING_CACHE_SIZE = 2197152;
	private byte[]                    __Bytes;
	private int                       __Size;
	private Date                      __LastAllocationTime;
	private boolean                   __Fixed;
	/**
	 * One cache array per thread; entries for finished threads are removed only when a thread
	 * creates its first cache.
	 */
	private static final ConcurrentHashMap<Thread, byte[]> __ThreadToFixedCacheMap = new ConcurrentHashMap<>();
	private final List<Object>        __Links;
	private CopyBuffer                __LinkedBuffer;
	private boolean                   __FreeLinkedBufferAfterSend = true;

	private ByteArrayList() {
		// Every public constructor chains here, so __Links is never null.
		__Links = Collections.synchronizedList(new ArrayList<Object>());
	}

	public ByteArrayList(boolean fixed) {
		this(4096, fixed);
	}

	public ByteArrayList(int capacity, boolean fixed) {
		this();

		__Bytes = null;
		if (fixed) {
			// Fixed lists share one per-thread cache array
			byte[] bytes = __ThreadToFixedCacheMap.get(Thread.currentThread());
			// The first fixed list on a thread creates the cache, and dead-thread cleanup runs
			// only at that moment.
			if (bytes == null) {
				bytes = new byte[STARTING_CACHE_SIZE];
				__ThreadToFixedCacheMap.put(Thread.currentThread(), bytes);
				ClearCacheForDeadThreads();
			}
			// A larger array replaces a too-small cache in the map, but lists built earlier on
			// this thread keep the old array, so FixedCache() no longer returns their array.
			if (bytes.length < capacity) {
				__ThreadToFixedCacheMap.remove(Thread.currentThread());
				bytes = new byte[capacity];
				__ThreadToFixedCacheMap.put(Thread.currentThread(), bytes);
			}
			__Bytes = bytes;
		}

		// Non-fixed lists take their array from LargeByteArrayPool, asking for the requested
		// capacity.
		if (__Bytes == null) {
			__Bytes = LargeByteArrayPool.Get(capacity);
		}

		__Size = 0;
		__Fixed = fixed;
	}

	/**
	 * Wraps the given array itself, not a copy, as a full non-fixed list: Size equals its length,
	 * so the first Add grows into a new array.
	 */
	public ByteArrayList(final byte[] byteData) {
		this();

		if (byteData == null) {
			throw new IllegalArgumentException("byteData");
		}

		__Bytes = byteData;
		__Size = __Bytes.length;
	}

	synchronized
	private void ClearCacheForDeadThreads() {
		ArrayList<Thread> deadThreads = new ArrayList<Thread>();
		for (Map.Entry<Thread, byte[]> entrySet : __ThreadToFixedCacheMap.entrySet()) {
			Thread key = entrySet.getKey();
			if (!key.isAlive()) {
				deadThreads.add(key);
			}
		}
		for (Thread dead : deadThreads) {
			__ThreadToFixedCacheMap.remove(dead);
		}
	}

	private void RangeCheck(int i) {
		if (i >= 0 && i < __Size) {
			return;
		}
		throw new IndexOutOfBoundsException("Index: " + i + " Size: " + __Size);
	}

	/**
	 * Grows to exactly the requested capacity with no headroom, so adding single bytes to a full
	 * list copies the whole content on every call; only the first __Size bytes are carried over.
	 */
	private void EnsureCapacity(int capacity) {
		if (__Fixed) return;
		if (__Bytes.length < capacity) {
			byte[] nbytes = new byte[capacity];
			System.arraycopy(__Bytes, 0, nbytes, 0, __Size);
			__Bytes = nbytes;
		}
	}

	public final byte Get(int i) {
		RangeCheck(i);
		return __Bytes[i];
	}

	public final void Set(int i, byte b) {
		RangeCheck(i);
		__Bytes[i] = b;
	}

	public final int Size() {
		return __Size;
	}

	/**
	 * Keeps the array and its contents and resets only the count, so later Adds overwrite from
	 * index 0.
	 */
	public final void Clear() {
		__Size = 0;
	}

	public final void Add(byte b) {
		if (!__Fixed) {
			EnsureCapacity(__Size + 1);
		}
		__Bytes[__Size++] = b;
	}

	public final void Add(byte[] bytes,int start,int length) {
		if (!__Fixed) {
			EnsureCapacity(__Size + length);
		}
		System.arraycopy(bytes, start, __Bytes, __Size, length);
		__Size += length;
	}

	public final void Add(byte[] bytes) {
		Add(bytes, 0, bytes.length);
	}

	public final void Add(ByteBuffer bytes) {
		if (!__Fixed) {
			EnsureCapacity(__Size + bytes.remaining());
		}
		// remaining is read before get, because get advances the buffer position up to its limit.
		final int remaining = bytes.remaining();
		bytes.get(__Bytes, __Size, bytes.remaining());
		__Size += remaining;
	}

	public final InputStream getAsInputStream() {
		// The stream reads the live array, so writes made before the stream is read show through.
		return new ByteArrayInputStream(__Bytes, 0, __Size);
	}

	public final byte[] ToArray() {
		byte[] bytes = new byte[__Size];
		System.arraycopy(__Bytes, 0, bytes, 0, __Size);
		return bytes;
	}

	/**
	 * Returns the current thread's cache, which may differ from this list's array if the list was
	 * built on another thread or a larger cache has since replaced it.
	 */
	public final byte[] FixedCache() {
		if (!__Fixed) {
			String message = "Trying to access Fixed cache of non-fixed ByteArrayList";
			throw new UnsupportedOperationException(message);
		}
		byte[] bytes = __ThreadToFixedCacheMap.get(Thread.currentThread());
		if (bytes == null) {
			String message = "FixedCache is null for thread " + Thread.currentThread().getName();
			throw new UnsupportedOperationException(message);
		}
		return bytes;
	}

	/**
	 * The backing array itself; its length can exceed Size, and only the first Size bytes are
	 * data.
	 */
	public byte[] Array() {
		return __Bytes;
	}

	public final void Add(ByteArrayList byteList) {
		if (byteList == null) {
			throw new IllegalArgumentException("byteList");
		}

		// Reads the other list's fields directly, so only its first Size bytes are appended.
		Add(byteList.__Bytes, 0, byteList.__Size);
	}

	public final void AddLink(Object linkHolder) {
		if (linkHolder == null) {
			throw new IllegalArgumentException("linker");
		}
		__Links.add(linkHolder);
		if (USE_VERBOSE_LOGGING) {
			AtolaLogger.Write(toString() + " linked in " + Thread.currentThread().getName());
		}
	}

	public final void RemoveLink(Object linkHolder) {
		if (linkHolder == null) {
			throw new IllegalArgumentException("linker");
		}
		__Links.remove(linkHolder);
		if (USE_VERBOSE_LOGGING) {
			AtolaLogger.Write(toString() + " unlinked in " + Thread.currentThread().getName());
		}
	}

	public final boolean ContainsLink(Object potentialLinkHolder) {
		if (potentialLinkHolder == null) {
			throw new IllegalArgumentException("potentialLinkHolder");
		}
		return __Links.contains(potentialLinkHolder);
	}

	@Override
	public String toString() {
		return String.format("%d: [%s, %d] Links: %s", this.hashCode(), __Fixed ? "fixed" : "non-fixed", __Size, __Links.toString());
	}

	public final boolean IsFixed() {
		return __Fixed;
	}

	public final void Add(ByteBuffer byteBuffer, int dataSize) {
		if (byteBuffer == null) {
			throw new IllegalArgumentException("sourceByteBuffer");
		}

		if (!__Fixed) {
			EnsureCapacity(__Size + dataSize);
		}
		// Position is reset to 0 first, so copying always starts at the buffer's beginning
		// whatever its current position, and it leaves the position at dataSize.
		byteBuffer.position(0);
		byteBuffer.get(__Bytes, __Size, dataSize);
		__Size += dataSize;
	}

	public void SetLastAllocationTime() {
		__LastAllocationTime = new Date();
	}

	public Date LastAllocationTime() {
		return __LastAllocationTime;
	}

	public void Link(CopyBuffer byteBuffer) {
		if (byteBuffer == null) {
			throw new IllegalArgumentException("byteBuffer");
		}
		__LinkedBuffer = byteBuffer;
		// Each new link turns freeing after send back on, overriding an earlier
		// SetFreeLinkedBufferAfterSend(false).
		SetFreeLinkedBufferAfterSend(true);
	}

	public CopyBuffer LinkedBuffer() {
		return __LinkedBuffer;
	}

	/**
	 * Overwrites from index 0 without changing Size; the check requires the list to already hold
	 * at least byteData.length bytes.
	 */
	public void Fill(byte[] byteData) {
		Preconditions.checkArgument(Size() >= byteData.length);
		System.arraycopy(byteData, 0, __Bytes, 0, byteData.length);
	}

	public boolean FreeLinkedBufferAfterSend() {
		return __FreeLinkedBufferAfterSend;
	}

	public void SetFreeLinkedBufferAfterSend(boolean value) {
		__FreeLinkedBufferAfterSend = value;
	}
}
