/*
 * Tests the pooled copy buffers: the shared CopyBufferManager allocating, freeing and compressing
 * them, CopyBuffer's byte operations and slices, the two comparers that report unmatched sectors,
 * and the CopyBufferCompressor worker thread that passes compressed buffers to a callback. The
 * manager is one shared instance reconfigured before each test, so tests free the buffers they
 * allocate.
 */
package Common.Buffers;

import static org.junit.Assert.*;

import Common.Block;
import Common.BlockComparisonResult;
import Common.CopyBufferAllocationException;
import Common.CopyBufferComparer;
import Common.CopyBufferCompressor;
import Common.CopyBufferWithoutResultComparer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Native;
import Common.Testing.TestBase;
import Common.TransferSource;

import com.google.common.collect.ImmutableList;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;

public class CopyBufferTest extends TestBase {
    /**
     * 4096 bytes are eight 512-byte sectors, which is why the comparisons use 8-sector blocks.
     */
    private static final int SIZE = 4096;
    private final CopyBufferManager __Manager = CopyBufferManager.Instance();
    private CopyBuffer __Native;

    @Before
    public void Configure() {
        __Native = new CopyBuffer(ByteBuffer.allocateDirect(2 * 1024 * 1024), 7);
        // Before each test the pool holds two common buffers of SIZE bytes plus the 2 MiB native
        // buffer registered with port 7.
        __Manager.Configure(2, SIZE, ImmutableList.of(new CopyBuffer[] { __Native }));
    }

    /**
     * Marks all SIZE bytes as read with an Ok result so CopyBufferComparer compares the data
     * instead of reporting the whole block.
     */
    private static CopyBuffer OkBuffer(CopyBuffer buffer) {
        buffer.Setup(DiskResultWithData.Create(DiskResult.Ok, SIZE), SIZE);
        return buffer;
    }

    @Test
    public void managerPoolsCommonAndNativeBuffers() throws Exception {
        Object owner = new Object();
        CopyBuffer first = __Manager.AllocateCommonBuffer(2, owner);
        // A CopyBufferAllocatable reporting a negative port gets a common buffer, here the second
        // of the two.
        CopyBuffer second = __Manager.Allocate(() -> -1);
        assertNotSame(first, second);
        assertSame(owner, first.Owner());
        assertTrue(__Manager.GetBuffersState().startsWith("[2/2] 0 1"));

        // Port 0 is expected to get the registered native buffer itself, the same object
        // NativeBuffer(7) returns.
        CopyBuffer nativeBuffer = __Manager.Allocate(() -> 0);
        assertSame(__Native, nativeBuffer);
        assertSame(__Native, __Manager.NativeBuffer(7));
        assertEquals(2 * 1024 * 1024, nativeBuffer.Size());

        // Free alone is expected to leave the buffer allocated; only close() makes it free.
        __Manager.Free(first);
        assertFalse(first.IsFree());
        first.close();
        assertTrue(first.IsFree());
        // second came from Allocate rather than from owner, so FreeAll(owner) leaves it alone;
        // FreeAllIgnoringOwners then releases everything, including the native buffer.
        __Manager.FreeAll(owner);
        assertFalse(second.IsFree());
        __Manager.FreeAllIgnoringOwners();
        assertTrue(second.IsFree() && nativeBuffer.IsFree());

        // A null native list is accepted, and FreeAll still frees only the given owner's buffers.
        __Manager.Configure(2, SIZE, null);
        CopyBuffer common = __Manager.AllocateCommonBuffer(1, owner);
        CopyBuffer others = __Manager.AllocateCommonBuffer(1, this);
        __Manager.FreeAll(owner);
        assertTrue(common.IsFree());
        __Manager.FreeAllIgnoringOwners();
        assertTrue(others.IsFree());
    }

    @Test(timeout = 30000)
    public void exhaustedPoolThrows() throws Exception {
        Object owner = new Object();
        __Manager.AllocateCommonBuffer(1, owner);
        __Manager.AllocateCommonBuffer(1, owner);
        // With both buffers taken, a third allocation waits and then fails with a message
        // mentioning a timeout; the test timeout caps that wait.
        CopyBufferAllocationException error = assertThrows(CopyBufferAllocationException.class,
                () -> __Manager.AllocateCommonBuffer(1, owner));
        assertTrue(error.getMessage().contains("timeout"));
        // Only port 7 is configured, so asking for port 1 is expected to throw.
        assertThrows(IllegalArgumentException.class, () -> __Manager.AllocateNativeBuffer(owner, 1));
        __Manager.FreeAll(owner);
    }

    @Test
    public void compressedBufferReplacesRepetitiveDataOnly() throws Exception {
        Object owner = new Object();
        CopyBuffer repetitive = __Manager.AllocateCommonBuffer(1, owner);
        repetitive.Fill(0, SIZE, (byte) 'a');
        CopyBuffer compressed = __Manager.AllocateCompressedBuffer(repetitive, owner);
        assertNotSame(repetitive, compressed);
        assertTrue(compressed.IsByteBufferCompressed());
        // Repetitive data must shrink below SIZE / 10 = 409 bytes, come back in a different
        // buffer, and leave the source freed.
        assertTrue(compressed.Size() > 0 && compressed.Size() < SIZE / 10);
        assertTrue(repetitive.IsFree());
        __Manager.Free(compressed);

        CopyBuffer random = __Manager.AllocateCommonBuffer(1, owner);
        Native.FillRandomly(random.Buffer(), 0);
        // Random data is returned in the same, uncompressed buffer, and the pool still shows one
        // of its two buffers in use.
        assertSame(random, __Manager.AllocateCompressedBuffer(random, owner));
        assertFalse(random.IsByteBufferCompressed());
        assertEquals("[1/2]", __Manager.GetBuffersState().substring(0, 5));
        __Manager.FreeAll(owner);
    }

    @Test
    public void bufferDataOperations() {
        CopyBuffer buffer = new CopyBuffer(1024, "b");
        buffer.FillBuffer(new byte[] { 1, 2, 3, 4 });
        buffer.Fill(4, 2, (byte) 9);
        byte[] read = new byte[6];
        buffer.Get(read, 0);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 9, 9 }, read);
        assertTrue(buffer.DataString().startsWith("1 2 3 4 9 9 0 "));
        assertTrue(buffer.DumpBytes(0, 4).startsWith("00000000: 01 02 03 04 "));
        // Two bytes starting at offset 1023 would run past the 1024-byte buffer.
        assertThrows(IllegalArgumentException.class, () -> buffer.Get(new byte[2], 1023));

        // The three bytes at offsets 2 to 4 (3, 4, 9) move to offsets 0 to 2, and the rest stays
        // as it was.
        buffer.ShiftData(2, 3);
        buffer.Get(read, 0);
        assertArrayEquals(new byte[] { 3, 4, 9, 4, 9, 9 }, read);

        CopyBuffer other = new CopyBuffer(1024);
        ByteBuffer source = ByteBuffer.allocateDirect(8).put(0, (byte) 5).put(7, (byte) 6);
        other.FillBuffer(source);
        assertEquals(6, other.Buffer().get(7));
        // Writes this buffer's first 4 bytes at offset 100 of other; the next line copies the 2
        // bytes at offset 2 (9, 4) to the start of other, overwriting the 5 put there earlier.
        buffer.CopyWithTargetOffset(other, 100, 4);
        buffer.CopyWithThisOffset(other, 2, 2);
        other.Get(read, 0);
        assertArrayEquals(new byte[] { 9, 4, 0, 0, 0, 0 }, read);
        other.Get(read, 100);
        assertArrayEquals(new byte[] { 3, 4, 9, 4, 0, 0 }, read);
        other.FillWithZeroes();
        assertEquals(0, other.Buffer().get(100));
        CopyBuffer small = new CopyBuffer(16);
        buffer.Fill(32, 16, (byte) 7);
        buffer.CopyWithThisOffset(small, 32, 16);
        assertEquals(7, small.Buffer().get(15));
    }

    @Test
    public void sliceHoldsItsRange() {
        CopyBuffer whole = new CopyBuffer(1024);
        whole.Fill(512, 512, (byte) 7);
        // The slice spans bytes 512 to 1023 of whole, so its index 0 is byte 512 of whole.
        CopyBuffer slice = new CopyBuffer(whole, 512, 1024);
        assertEquals(512, slice.Size());
        assertEquals(7, slice.Buffer().get(0));
        CopyBuffer target = new CopyBuffer(512);
        slice.CopyWithTargetOffset(target, 0, 512);
        assertEquals(7, target.Buffer().get(511));
        assertEquals(512, new CopyBuffer(whole, 0, 512).Size());
    }

    @Test
    public void comparerFindsTheDifferingSector() {
        CopyBuffer a = OkBuffer(new CopyBuffer(SIZE));
        CopyBuffer b = OkBuffer(new CopyBuffer(SIZE));
        // Byte 2 * 512 + 100 lies in sector 2, which is reported as 1000 + 2 = 1002.
        b.Fill(2 * 512 + 100, 1, (byte) 1);
        Block block = new Block(1000, 8);
        assertArrayEquals(new Block[] { new Block(1002, 1) },
                new CopyBufferComparer().Compare(a, b, block, 512).UnmatchedBlocks());
        b.Fill(7 * 512, 1, (byte) 1);
        // This buffer never gets Setup, so it is checked with CopyBufferWithoutResultComparer,
        // which finds both changed sectors, 2 and 7.
        CopyBuffer withoutResult = new CopyBuffer(SIZE);
        withoutResult.FillBuffer(b.Buffer());
        assertArrayEquals(new Block[] { new Block(1002, 1), new Block(1007, 1) },
                new CopyBufferWithoutResultComparer().Compare(a, withoutResult, block, 512).UnmatchedBlocks());

        // A buffer built from an Error result makes every sector of the block unmatched.
        CopyBuffer failed = new CopyBuffer(DiskResult.Error);
        BlockComparisonResult whole = new CopyBufferComparer().Compare(a, failed, block, 512);
        assertArrayEquals(new Block[] { block }, whole.UnmatchedBlocks());
    }

    @Test
    public void comparerChecksPatterns() {
        CopyBuffer data = OkBuffer(new CopyBuffer(SIZE));
        Helper.FillByteBufferWithLBANumber(data.Buffer(), 100, 8, 512);
        // Sector 3 holds the long 103 in little-endian order, so byte 8 is 103 and byte 9 is 0.
        assertEquals(103, data.Buffer().get(3 * 512 + 8));
        assertEquals(0, data.Buffer().get(3 * 512 + 9));
        data.Fill(3 * 512 + 10, 1, (byte) 1);
        CopyBuffer pattern = new CopyBuffer(512);
        CopyBufferComparer comparer = new CopyBufferComparer();
        assertArrayEquals(new Block[] { new Block(103, 1) },
                comparer.CompareBlockWithPattern(data, pattern, true, new Block(100, 8), 512).UnmatchedBlocks());

        data.Fill(0, SIZE, (byte) 0xAA);
        data.Fill(5 * 512, 1, (byte) 0);
        pattern.Fill(0, 512, (byte) 0xAA);
        assertArrayEquals(new Block[] { new Block(5, 1) },
                comparer.CompareBlockWithPattern(data, pattern, false, new Block(0, 8), 512).UnmatchedBlocks());
        assertFalse(comparer.CompareBlockWithPattern(new CopyBuffer(DiskResult.Timeout), pattern, false,
                new Block(0, 8), 512).IsOK());
    }

    @Test(timeout = 20000)
    public void compressorHandsCompressedBuffersOn() throws Exception {
        AtomicReference<CopyBuffer> received = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        CopyBufferCompressor compressor = new CopyBufferCompressor((source, buffer, block) -> {
            received.set(buffer);
            done.countDown();
        });
        compressor.setDaemon(true);
        compressor.start();
        // Waits until the worker is idle so the job arrives while it waits for one.
        while (compressor.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        CopyBuffer buffer = OkBuffer(__Manager.AllocateCommonBuffer(1, this));
        buffer.Fill(0, SIZE, (byte) 0);
        compressor.UpdateAndTransfer(new TransferSource((byte) 0, (byte) 0, (byte) 0), buffer, new Block(0, 8));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(received.get().IsByteBufferCompressed());
        // The buffer passed on must be compressed and still carry the Ok result set before
        // compression.
        assertEquals(DiskResult.Ok, received.get().DiskResult());
        compressor.Stop();
        compressor.join(2000);
        assertFalse(compressor.isAlive());
        __Manager.FreeAllIgnoringOwners();
    }

    @Test(timeout = 20000)
    public void compressorKeepsAJobHandedOverBeforeItWaits() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        CopyBufferCompressor compressor = new CopyBufferCompressor((source, buffer, block) -> done.countDown());
        Object monitor = new Object();
        // Replaces the worker's lock with one this test can hold, so the job can be handed over
        // before the worker starts waiting.
        SetField(compressor, "__Monitor", monitor);
        compressor.setDaemon(true);
        synchronized (monitor) {
            // The worker finds no job yet and blocks on the monitor while the job is handed over
            compressor.start();
            while (compressor.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            compressor.UpdateAndTransfer(new TransferSource((byte) 0, (byte) 0, (byte) 0),
                    new CopyBuffer(DiskResult.Error), new Block(0, 8));
        }
        // The callback must still run, even for this Error buffer, so the job handed over while
        // the worker was blocked is not lost.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        compressor.Stop();
    }
}
