/*
 * Parses a read request from an untyped parameter array into an LBA mode flag, a starting LBA, a
 * sector count and a timeout.
 */
package Common;

public class ReadModel {
	private Boolean IsLba48;
	private Long Lba;
	private short LbaCount;
	private int Timeout;

	private ReadModel(Boolean isLba48, Long lba, int lbaCount, int timeout) {
		IsLba48 = isLba48;
		Lba = lba;
		// Narrowed to short, so only the low 16 bits of the count are kept; 65535 becomes -1.
		LbaCount = (short) lbaCount;
		Timeout = timeout;
	}

	public Boolean isLba48() {
		return IsLba48;
	}

	public Long getLba() {
		return Lba;
	}

	public short getLbaCount() {
		return LbaCount;
	}

	public int getTimeout() {
		return Timeout;
	}

	/**
	 * Expects at least four entries in the order Boolean, Long, Integer, Integer. A wrong type
	 * throws ClassCastException, and a null entry throws NullPointerException on unboxing.
	 */
	public static ReadModel ParseModel(Object[] parameters) {
		boolean isLba48 = (Boolean) parameters[0];
		long lba = (Long) parameters[1];
		int lbaCount = (Integer) parameters[2];
		int timeout = (Integer) parameters[3];
		return new ReadModel(isLba48, lba, lbaCount, timeout);
	}
}
