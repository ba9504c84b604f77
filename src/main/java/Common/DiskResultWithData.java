/*
 * Holds the outcome of a disk operation: a DiskResult status, bytes processed, long and integer
 * subresults, an operation time, status and error register bytes, an optional byte payload and an
 * optional exception. Results come from the constructors or the Create factories. When the status
 * is Ok, both subresults are zero and the byte count matches 4096, 1024, 256 or 1 standard
 * sectors, Create hands back a shared instance. Fields stay mutable through setters and are
 * protected, so subclasses such as Result can fill them directly.
 */
package Common;

import Common.Enums.DiskResult;

public class DiskResultWithData {
	/**
	 * Shared Ok results for common transfer sizes, counted in standard sectors. Create returns
	 * these instead of allocating, so a setter called on a result from Create may change a value
	 * other callers also hold.
	 */
	private static final DiskResultWithData OK4096 = new DiskResultWithData(DiskResult.Ok, 4096 * CommonConstants.STANDARD_SECTOR_SIZE);
	private static final DiskResultWithData OK1024 = new DiskResultWithData(DiskResult.Ok, 1024 * CommonConstants.STANDARD_SECTOR_SIZE);
	private static final DiskResultWithData OK256 = new DiskResultWithData(DiskResult.Ok, 256 * CommonConstants.STANDARD_SECTOR_SIZE);
	private static final DiskResultWithData OK1 = new DiskResultWithData(DiskResult.Ok, CommonConstants.STANDARD_SECTOR_SIZE);
	/**
	 * Each instance gets this empty payload from the no-argument constructor, so ByteData returns
	 * an empty array rather than null unless a constructor or subclass replaces it.
	 */
	private final byte[] EMPTY_ARRAY = new byte[0];

	protected DiskResult __DiskResult;
	protected long __LongResult;
	protected int __IntegerSubresult;
	protected long __OperationTime;

	protected int __BytesProcessed;
	protected byte __StatusRegister;
	protected byte __ErrorRegister;
	protected byte[] __ByteData;
	protected Exception __Exception;

	private DiskResultWithData() {
		__ByteData = EMPTY_ARRAY;
	}

	protected DiskResultWithData(DiskResult diskResult, int bytesProcessed) {
		this();
		__DiskResult = diskResult;
		__BytesProcessed = bytesProcessed;
	}

	public DiskResultWithData(Exception exception) {
		this();
		if (exception == null) {
			throw new IllegalArgumentException("exception");
		}

		__Exception = exception;
		__DiskResult = DiskResult.Error;
		__BytesProcessed = 0;
	}

	public DiskResultWithData(DiskResult diskResult, byte[] byteData, int bytesProcessed) {
		this();
		if (byteData == null) {
			throw new IllegalArgumentException("byteData");
		}

		__DiskResult = diskResult;
		__BytesProcessed = bytesProcessed;
		__ByteData = byteData;
	}

	public DiskResultWithData(DiskResult diskResult, byte[] byteData, int bytesProcessed, long longResult) {
		this(diskResult, byteData, bytesProcessed);
		__LongResult = longResult;
	}

	/**
	 * The integer result is widened into LongResult; IntegerSubresult stays zero.
	 */
	public DiskResultWithData(int integerResult, int bytesProcessed) {
		this();
		__DiskResult = DiskResult.Ok;
		__LongResult = integerResult;
		__BytesProcessed = bytesProcessed;
	}

	public DiskResultWithData(DiskResult diskResult, int bytesProcessed, long longResult, int integerResult) {
		this();
		__DiskResult = diskResult;
		__BytesProcessed = bytesProcessed;
		__LongResult = longResult;
		__IntegerSubresult = integerResult;
	}

	public DiskResultWithData(DiskResult diskResult, int bytesProcessed, long longResult, int integerResult,
			long time) {
		this(diskResult, bytesProcessed, longResult, integerResult);
		__OperationTime = time;
	}

	/**
	 * Because the status is Error, Create skips the shared instances and returns a fresh result
	 * with zero bytes and zero subresults.
	 */
	public static DiskResultWithData CreateEmpty() {
		return Create(DiskResult.Error, 0);
	}

	/**
	 * Example: Create(Ok, 1024 * STANDARD_SECTOR_SIZE, 0, 0) returns OK1024. The same call with a
	 * long result of 5, or with 512 sectors, builds a new object.
	 */
	public static DiskResultWithData Create(DiskResult diskResult, int bytesProcessed, long longResult,
			int integerResult) {
		if (diskResult == DiskResult.Ok && longResult == 0 && integerResult == 0) {
			if (OK4096.BytesProcessed() == bytesProcessed) {
				return OK4096;
			} else if (OK1024.BytesProcessed() == bytesProcessed) {
				return OK1024;
			} else if (OK256.BytesProcessed() == bytesProcessed) {
				return OK256;
			} else if (OK1.BytesProcessed() == bytesProcessed) {
				return OK1;
			} else {
				return new DiskResultWithData(diskResult, bytesProcessed);
			}
		} else {
			return new DiskResultWithData(diskResult, bytesProcessed, longResult, integerResult);
		}
	}

	public static DiskResultWithData Create(DiskResult diskResult, int bytesProcessed) {
		return Create(diskResult, bytesProcessed, 0, 0);
	}

	public void SetOperationTime(long value) {
		__OperationTime = value;
	}

	public final int BytesProcessed() {
		return __BytesProcessed;
	}

	public final long LongResult() {
		return __LongResult;
	}

	public final long OperationTime() {
		return __OperationTime;
	}

	public final int IntegerSubresult() {
		return __IntegerSubresult;
	}

	public final byte[] ByteData() {
		return __ByteData;
	}

	public final DiskResult DiskResult() {
		return __DiskResult;
	}

	public final Exception Exception() {
		return __Exception;
	}

	public final void SetLongResult(long longResult) {
		__LongResult = longResult;
	}

	public byte StatusRegister() {
		return __StatusRegister;
	}

	public byte ErrorRegister() {
		return __ErrorRegister;
	}

	public final void SetStatus(byte statusByte, byte errorByte) {
		__StatusRegister = statusByte;
		__ErrorRegister = errorByte;
	}

	/**
	 * Prints only the status name, so it needs a non-null DiskResult.
	 */
	@Override
	public String toString() {
		return __DiskResult.name();
	}

	/**
	 * The copy keeps status, byte count, long result and both registers, and gets an empty
	 * payload. Integer subresult, operation time and exception stay at their defaults.
	 */
	public DiskResultWithData CloneWithoutData() {
		DiskResultWithData clone = new DiskResultWithData(__DiskResult, new byte[0], __BytesProcessed, __LongResult);
		clone.SetStatus(__StatusRegister, __ErrorRegister);
		return clone;
	}

	public void SetDiskResult(DiskResult result) {
		__DiskResult = result;
	}

	public void SetIntegerSubresult(int value) {
		__IntegerSubresult = value;
	}
}
