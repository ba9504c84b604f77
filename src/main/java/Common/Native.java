/*
 * Gathers native entry points for buffer comparison, search and copy, random fill, zero-run and
 * LZ4 compression, zlib compression, checksum and decompression, byte-count entropy, and Hyperscan
 * pattern compiling and stream scanning. Every method is a static native declaration whose work
 * happens in the library loaded by the static block; the Java side defines only the signatures.
 * Hyperscan handles travel as long values. By their parameter names, the allocating and opening
 * calls return the values that the scan, reset, close and free calls take back.
 */
package Common;

import Common.Regex.HyperscanCompileResult;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;

import java.nio.ByteBuffer;

public class Native {
	static {
		Helper.LoadNativeLibrary("Common");
	}

	public static native boolean CompareByteBuffers(ByteBuffer src, ByteBuffer dst, int srcOff, int dstOff, int size);

	public static native int FindSubsequence(ByteBuffer src, int srcSize, ByteBuffer subSequence);

	public static native boolean CopyBuffer(ByteBuffer src, ByteBuffer dst, int offset, int count);

	public static native void FillRandomly(ByteBuffer buff, int offset);

	public static native int CompressZerosInBuffer(ByteBuffer uncompressedSrc,
			int srcSize,
			ByteBuffer compressedDst,
			int percent);

	public static native int CompressBufferLZ4(ByteBuffer uncompressedSrc,
			int srcSize,
			ByteBuffer compressedDst,
			int percent);

	public static native int ZlibCompress(ByteBuffer uncompressedSrc,
			int srcOffset,
			int srcLen,
			ByteBuffer compressedDst,
			int dstOffset,
			int dstLen,
			int level);

	public static native int ZlibUncompress(ByteBuffer compressedSrc,
			int srcOffset,
			int srcLen,
			ByteBuffer uncompressedDst,
			int dstOffset,
			int dstLen);

	public static native int ZlibCompressBound(int pSize);

	public static native int ZlibAdler32(int checkSum, ByteBuffer src, int srcOffset, int srcSize);

	public static native int Test(ByteBuffer src);

	public static native void CreateEntropyArray(int size);

	public static native void CalculateBytesCount(ByteBuffer buff, int size, int offset);

	public static native long[] FinalizeEntropyArray(int size);

	public static native double CalculateEntropy(ByteBuffer buff, int sourceLen, int size);

	public static native HyperscanCompileResult HyperscanCompile(String[] patterns,
			HyperscanExpressionExtensions[] extensions,
			int[] flags,
			int mode);

	public static native void HyperscanFreeDb(long regexPtr);

	public static native long HyperscanAllocScratch(long regexPtr);

	public static native void HyperscanFreeScratch(long scratchPtr);

	public static native long HyperscanAllocCtx(HyperscanRegex regex);

	public static native void HyperscanFreeCtx(long ctxPtr);

	public static native long HyperscanScanStream(long streamPtr, long scratchPtr, long ctxPtr, ByteBuffer value);

	public static native long HyperscanOpenStream(long regexPtr);

	public static native long HyperscanCloseStream(long streamPtr, long scratchPtr, long ctxPtr);

	public static native long HyperscanResetStream(long streamPtr, long scratchPtr, long ctxPtr);

}
