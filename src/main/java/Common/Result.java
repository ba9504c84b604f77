/*
 * Extends a disk result with a command's sense buffer, its parsed ATA status descriptor, an
 * optional data buffer and one typed payload chosen by the Set...Result methods: nothing, text,
 * number, bytes, strings or blocks. The type field decides what toString prints. Payload bytes
 * come from ByteData or, while that is null, are copied out of the data buffer on the first call
 * to Bytes. Elapsed time is kept in nanoseconds and converted on read by dividing by the
 * nanoseconds in the requested unit.
 */
package Common;

import Common.Enums.DiskResult;
import Common.Enums.ResultType;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Result extends DiskResultWithData {
	public static final int ERROR_SCSI_STATUS = 0x51;
	public static final int TIMEOUT_SCSI_STATUS = 0x10000;

	protected byte[] __SenseBuffer;
	protected ATAStatusReturnDescriptor __Descriptor;
	protected ByteBuffer __DataBuffer;
	protected int __DataBufferSize;
	protected Block[] __Blocks;
	protected String[] __Strings;
	protected String __Text;
	protected long __Number;

	protected ResultType __Type;

	protected long __ElapsedTime = 0L;

	/**
	 * Shared instances. The setters modify and return the same object, so changing OK or Error
	 * affects every user.
	 */
	public static final Result OK = new Result(true);
	public static final Result Error = new Result(false);

	public Result(
			DiskResult diskResult,
			byte[] statusBuffer,
			ByteBuffer dataBuffer,
			int dataBufferSize) {
		super(diskResult, 0);
		// These checks run before InitializeFields, which needs the status buffer to build the
		// descriptor.
		if (statusBuffer == null) {
			throw new IllegalArgumentException("senseBuffer");
		}
		if (diskResult == null) {
			throw new IllegalArgumentException("diskResult");
		}

		InitializeFields(statusBuffer, dataBuffer, dataBufferSize);
	}

	public Result(DiskResultWithData resultWithData) {
		this(resultWithData, null, 0);
	}

	public Result(DiskResultWithData resultWithData, ByteBuffer dataBuffer, int dataBufferSize) {
		// Takes status, bytes processed, long result and integer subresult from the source; its
		// operation time, registers and exception are not taken.
		super(resultWithData.DiskResult(),
				resultWithData.BytesProcessed(),
				resultWithData.LongResult(),
				resultWithData.IntegerSubresult());

		// A zeroed 32-byte buffer is used as sense data here.
		InitializeFields(new byte[32], dataBuffer, dataBufferSize);

		byte[] bd = resultWithData.ByteData();
		// InitializeFields cleared ByteData. The source payload is kept only when no data buffer
		// is given and the payload is non-empty; otherwise Bytes later reads from the data buffer.
		if (dataBuffer == null && bd != null && bd.length > 0) {
			__ByteData = bd;
		}
	}

	public Result(DiskResult diskResult) {
		this(diskResult, new byte[32], null, 0);
	}

	public Result(boolean isOK) {
		this(isOK ? DiskResult.Ok : DiskResult.Error);
	}

	/**
	 * Copies __DataBufferSize bytes out of the data buffer. With size zero it leaves an empty
	 * array and does not touch the buffer, which may be null.
	 */
	private void SetByteDataFromDataBuffer() {
		__ByteData = new byte[__DataBufferSize];
		if (__DataBufferSize > 0) {
			Helper.GetBytesFromByteBuffer(__DataBuffer, __ByteData);
		}
	}

	// nanoseconds per unit
	private long GetUnitDivisor(TimeUnit unit) {
		// A unit not listed keeps divisor 1 and is treated as nanoseconds.
		long divisor = 1;
		if (TimeUnit.NANOSECONDS == unit) {
			divisor = 1;
		} else if (TimeUnit.MICROSECONDS == unit) {
			divisor = CommonConstants.NANOSECS_IN_MICROSEC;
		} else if (TimeUnit.MILLISECONDS == unit) {
			divisor = CommonConstants.NANOSECS_IN_MS;

		} else if (TimeUnit.SECONDS == unit) {
			divisor = 1_000_000_000;
		} else if (TimeUnit.MINUTES == unit) {
			divisor = 1_000_000_000L * 60;
		} else if (TimeUnit.HOURS == unit) {
			divisor = 1_000_000_000L * 60 * 60;
		} else if (TimeUnit.DAYS == unit) {
			divisor = 1_000_000_000L * 60 * 60 * 24;
		}
		return divisor;
	}

	private void InitializeFields(byte[] statusBuffer, ByteBuffer dataBuffer, int dataBufferSize) {
		__SenseBuffer = statusBuffer;
		__DataBuffer = dataBuffer;
		__DataBufferSize = dataBufferSize;
		__Blocks = new Block[0];
		__Type = ResultType.Nothing;
		// Null marks the payload as not yet built; Bytes fills it from the data buffer on demand.
		__ByteData = null;
		__Descriptor = new ATAStatusReturnDescriptor(statusBuffer);
		__Text = "";
		__Number = 0;
		__Strings = new String[0];
	}

	public Result SetNothingResult() {
		__Type = ResultType.Nothing;
		return this;
	}

	public Result SetTextResult(String value) {
		if (value == null) {
			throw new IllegalArgumentException("value");
		}

		__Text = value;
		__Type = ResultType.Text;

		return this;
	}

	public Result SetNumberResult(Long value) {
		if (value == null) {
			throw new IllegalArgumentException("value");
		}

		__Number = value;
		__Type = ResultType.Number;

		return this;
	}

	public Result SetBytesResult() {
		__Type = ResultType.Bytes;
		return this;
	}

	public Result SetBytesResult(byte[] bytes) {
		__ByteData = Preconditions.checkNotNull(bytes);
		return SetBytesResult();
	}

	public Result SetStringsResultDeepCopy(List<String> strings) {
		if (strings == null) {
			throw new IllegalArgumentException("strings");
		}

		// The list's elements go into a new array, so later changes to the list do not show here;
		// the strings themselves are shared.
		String[] temp = new String[strings.size()];
		__Strings = strings.toArray(temp);
		__Type = ResultType.Strings;

		return this;
	}

	public Result SetStringsResult(String[] strings) {
		if (strings == null) {
			throw new IllegalArgumentException("strings");
		}

		// Keeps the caller's array, so later changes to it show in this result.
		__Strings = strings;
		__Type = ResultType.Strings;

		return this;
	}

	public Result SetBlocksResultDeepCopy(List<Block> blocks) {
		if (blocks == null) {
			throw new IllegalArgumentException("blocks");
		}

		Block[] temp = new Block[blocks.size()];
		__Blocks = blocks.toArray(temp);
		__Type = ResultType.Blocks;

		return this;
	}

	public Result SetBlocksResultDeepCopy(Block[] blocks) {
		if (blocks == null) {
			throw new IllegalArgumentException("blocks");
		}

		// The new array holds the same Block references.
		__Blocks = Arrays.copyOf(blocks, blocks.length);
		__Type = ResultType.Blocks;

		return this;
	}

	public void SetElapsedTimeInNs(long elapsed) {
		// A non-positive value leaves the stored elapsed time unchanged, yet OperationTime below
		// is updated from elapsed in every case.
		if (elapsed > 0) {
			__ElapsedTime = elapsed;
		}
		__OperationTime = elapsed / CommonConstants.NANOSECS_IN_MICROSEC;
	}

	public Result SetElapsedTime(long elapsed, TimeUnit timeUnit) {
		if (timeUnit == null) {
			throw new IllegalArgumentException("timeUnit");
		}

		// Example: SetElapsedTime(90, SECONDS) stores 90_000_000_000 ns. ElapsedTime(MINUTES) then
		// returns 90_000_000_000 / 60_000_000_000 = 1, because integer division truncates.
		if (elapsed > 0) {
			long divisor = GetUnitDivisor(timeUnit);
			__ElapsedTime = elapsed * divisor;
		}

		return this;
	}

	public ByteBuffer DataBuffer() {
		return __DataBuffer;
	}

	public byte[] SenseBuffer() {
		return __SenseBuffer;
	}

	public ResultType Type() {
		return __Type;
	}

	public byte[] Bytes() {
		// Built once and cached; a Result whose ByteData is already set never reads the data
		// buffer.
		if (__ByteData == null) {
			SetByteDataFromDataBuffer();
		}
		return __ByteData;
	}

	public String Text() {
		return __Text;
	}

	public String Dump() {
		byte[] bytes = Bytes();
		return Helper.BytesToHexView(bytes);
	}

	public long Number() {
		return __Number;
	}

	public Block[] Blocks() {
		return __Blocks;
	}

	public boolean OK() {
		return __DiskResult == DiskResult.Ok;
	}

	public boolean IsNotOK() {
		return !OK();
	}

	public boolean Timeout() {
		return __DiskResult == DiskResult.Timeout;
	}

	public boolean Aborted() {
		return __DiskResult == DiskResult.Aborted;
	}

	/**
	 * True for every non-Ok status, including Timeout and Aborted, so it is the exact opposite of
	 * OK.
	 */
	public boolean Error() {
		return __DiskResult != DiskResult.Ok;
	}

	@Override
	public String toString() {
		String result;
		if (__Type == ResultType.Nothing) {
			// A result with no payload prints its status name with any "scsi" substring removed.
			result = __DiskResult.name().replace("scsi", "");
		} else if (__Type == ResultType.Blocks) {
			result = Helper.BlocksToText(__Blocks);
		} else if (__Type == ResultType.Bytes) {
			result = Dump() + "\r\n";
		} else if (__Type == ResultType.Number) {
			result = Helper.Fs(__Number);
		} else if (__Type == ResultType.Text) {
			result = __Text;
		} else if (__Type == ResultType.Strings) {
			result = Joiner.on("\r\n").join(__Strings);
		} else {
			throw new UnsupportedOperationException("");
		}

		// An empty rendering, such as a Text result set to "", falls back to
		// Helper.ToString(this).
		if (result.isEmpty()) {
			result = Helper.ToString(this);
		}
		return result;
	}

	public ATAStatusReturnDescriptor ATAStatusDescriptor() {
		return __Descriptor;
	}

	public long ElapsedTimeInMs() {
		return ElapsedTime(TimeUnit.MILLISECONDS);
	}

	public long ElapsedTime(TimeUnit unit) {
		if (unit == null) {
			throw new IllegalArgumentException("timeUnit");
		}

		long divisor = GetUnitDivisor(unit);

		return (__ElapsedTime / divisor);
	}

	public String[] Strings() {
		return __Strings;
	}
}
