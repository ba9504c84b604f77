/*
 * Exercises the Native helpers against direct ByteBuffers: zlib compression with its size bound
 * and Adler-32 checksum, subsequence search, buffer comparison and copying, random fill, zero-run
 * packing and byte counting for entropy. Every call takes absolute offsets and lengths instead of
 * the buffers' positions, so the two helpers read and write from index 0 and leave the position
 * alone. Failures come back as negative or zero return values, which the asserts pin down, and
 * several of the calls reject heap buffers.
 */
package Common;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class NativeTest {
    /**
     * Copies the bytes with an absolute put, so the position stays 0 and the native calls see the
     * data from its first byte.
     */
    private static ByteBuffer Direct(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(0, bytes);
        return buffer;
    }

    private static byte[] Bytes(ByteBuffer buffer, int count) {
        byte[] bytes = new byte[count];
        buffer.get(0, bytes);
        return bytes;
    }

    @Test
    public void zlibRoundTripAndChecksum() {
        byte[] text = "Wikipedia Wikipedia Wikipedia Wikipedia".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer source = Direct(text);
        int bound = Native.ZlibCompressBound(text.length);
        assertTrue(bound >= text.length);
        // Four spare bytes let the compressed stream start at offset 4 while still leaving bound
        // bytes of room.
        ByteBuffer compressed = ByteBuffer.allocateDirect(bound + 4);
        int compressedSize = Native.ZlibCompress(source, 0, text.length, compressed, 4, bound, 9);
        assertTrue(compressedSize > 0 && compressedSize < text.length);
        ByteBuffer restored = ByteBuffer.allocateDirect(100);
        assertEquals(text.length, Native.ZlibUncompress(compressed, 4, compressedSize, restored, 0, 100));
        assertArrayEquals(text, Bytes(restored, text.length));

        // Checksums only the first nine bytes, starting from the Adler-32 initial value 1.
        assertEquals(0x11E60398, Native.ZlibAdler32(1, source, 0, 9));
        // The asserts expect -3 when the input is not a compressed stream, -5 when the 4-byte
        // target is too small, and -1 for a heap source or for a range that runs past the end of
        // the buffer.
        assertEquals(-3, Native.ZlibUncompress(source, 0, text.length, restored, 0, 100));
        assertEquals(-5, Native.ZlibCompress(source, 0, text.length, compressed, 0, 4, 9));
        assertEquals(-1, Native.ZlibCompress(ByteBuffer.wrap(text), 0, text.length, compressed, 0, bound, 9));
        assertEquals(-1, Native.ZlibAdler32(1, source, 1, text.length));
    }

    @Test
    public void byteBufferHelpers() {
        ByteBuffer source = Direct("abcabd".getBytes(StandardCharsets.US_ASCII));
        // Returns the index where the pattern starts: "abd" begins at 3 in "abcabd". With a
        // searched length of 5 the match would end past that length, and a length of 7 exceeds the
        // 6-byte buffer, so both of those calls give -1.
        assertEquals(3, Native.FindSubsequence(source, 6, Direct("abd".getBytes(StandardCharsets.US_ASCII))));
        assertEquals(-1, Native.FindSubsequence(source, 5, Direct("abd".getBytes(StandardCharsets.US_ASCII))));
        assertEquals(-1, Native.FindSubsequence(source, 7, Direct("a".getBytes(StandardCharsets.US_ASCII))));

        // Test reports the capacity of a direct buffer and -1 for a heap one.
        assertEquals(6, Native.Test(source));
        assertEquals(-1, Native.Test(ByteBuffer.allocate(6)));

        ByteBuffer random = ByteBuffer.allocateDirect(4096);
        // Only bytes from index 16 on are filled, so the first 16 stay zero. Among the 4080 random
        // bytes a uniform source averages about 16 zeros, well under the limit of 100.
        Native.FillRandomly(random, 16);
        assertArrayEquals(new byte[16], Bytes(random, 16));
        int zeros = 0;
        for (int i = 16; i < 4096; i++) {
            zeros += random.get(i) == 0 ? 1 : 0;
        }
        assertTrue(zeros < 100);

        // After the two buffers come the first offset, the second offset and the length. Here
        // source[3..6), "abd", matches "xabd"[1..4). Offset 0 compares "abc" instead, and offset 4
        // plus 3 bytes runs past the 6-byte buffer, so both of those calls give false.
        assertTrue(Native.CompareByteBuffers(source, Direct("xabd".getBytes(StandardCharsets.US_ASCII)), 3, 1, 3));
        assertFalse(Native.CompareByteBuffers(source, Direct("xabd".getBytes(StandardCharsets.US_ASCII)), 0, 1, 3));
        assertFalse(Native.CompareByteBuffers(source, source, 4, 4, 3));
        // Copying 6 bytes into a 4-byte target fails with false.
        assertFalse(Native.CopyBuffer(source, ByteBuffer.allocateDirect(4), 0, 6));
    }

    @Test
    public void zeroRunsAreEncodedWithTheirLength() {
        // Twenty bytes: 7, a run of ten zeros, 8, then a run of eight zeros.
        ByteBuffer source = Direct(new byte[] { 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0 });
        ByteBuffer target = ByteBuffer.allocateDirect(20);
        // Each zero run becomes a single 0 followed by its length as a 4-byte little-endian int,
        // so the 20 bytes pack into 12. The last argument acts as a limit: 12 of 20 is 60%, which
        // is accepted with 75 but answered with 0 at 50. A heap target also gives 0.
        assertEquals(12, Native.CompressZerosInBuffer(source, 20, target, 75));
        assertArrayEquals(new byte[] { 7, 0, 10, 0, 0, 0, 8, 0, 8, 0, 0, 0 }, Bytes(target, 12));
        assertEquals(0, Native.CompressZerosInBuffer(source, 20, target, 50));
        assertEquals(0, Native.CompressZerosInBuffer(source, 20, ByteBuffer.allocate(20), 75));
    }

    @Test
    public void byteEntropy() {
        byte[] everyValue = new byte[512];
        for (int i = 0; i < everyValue.length; i++) {
            everyValue[i] = (byte) i;
        }
        ByteBuffer buffer = Direct(everyValue);
        // Counting is stateful. CreateEntropyArray opens a table of 256 counters, each
        // CalculateBytesCount adds the range given by a length and a start offset, and
        // FinalizeEntropyArray returns the totals.
        Native.CreateEntropyArray(256);
        Native.CalculateBytesCount(buffer, 256, 0);
        // Bytes 502 to 511 hold the values 246 to 255, so those counters reach 2 while all the
        // others stay at 1.
        Native.CalculateBytesCount(buffer, 10, 502);
        long[] counts = Native.FinalizeEntropyArray(256);
        assertEquals(256, counts.length);
        assertEquals(1, counts[0]);
        assertEquals(2, counts[255]);
        assertEquals(2, counts[246]);

        // All 256 values occur equally often in 512 bytes, which gives the maximum of 8 bits per
        // byte. An all-zero buffer gives 0, and a length past the capacity returns -1.
        assertEquals(8.0, Native.CalculateEntropy(buffer, 512, 256), 1e-9);
        assertEquals(0.0, Native.CalculateEntropy(Direct(new byte[64]), 64, 256), 1e-9);
        assertEquals(-1.0, Native.CalculateEntropy(buffer, 513, 256), 1e-9);
    }
}
