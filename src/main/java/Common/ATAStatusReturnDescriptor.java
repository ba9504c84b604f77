/*
 * Decodes the ATA Status Return descriptor at byte 8 of descriptor-format sense data into a
 * status, a 48-bit LBA, a sector count and a device byte. The 14-byte copy stays all zeros, so
 * every field reads as zero rather than throwing, in four cases: the buffer is null, it is shorter
 * than 22 bytes, its response code is not 72h or 73h, or it holds another descriptor code.
 */
package Common;

/**
 * ATA Status Return descriptor (code 09h) of descriptor-format sense data, as SAT lays it out.
 */
public class ATAStatusReturnDescriptor {
	private static final int DESCRIPTOR_OFFSET = 8;
	private static final int DESCRIPTOR_LENGTH = 14;
	private static final byte ATA_STATUS_RETURN_CODE = 0x09;

	private final ATAStatus __Status;
	private final long __LBA;
	private final int __SectorCount;
	private final byte __Device;

	public ATAStatusReturnDescriptor(byte[] senseBuffer) {
		byte[] d = new byte[DESCRIPTOR_LENGTH];
		if (senseBuffer != null && senseBuffer.length >= DESCRIPTOR_OFFSET + DESCRIPTOR_LENGTH) {
			int responseCode = senseBuffer[0] & 0x7F;
			if ((responseCode == 0x72 || responseCode == 0x73)
					&& senseBuffer[DESCRIPTOR_OFFSET] == ATA_STATUS_RETURN_CODE) {
				System.arraycopy(senseBuffer, DESCRIPTOR_OFFSET, d, 0, DESCRIPTOR_LENGTH);
			}
		}
		__Status = ATAStatus.Create(d[13], d[3]);
		__SectorCount = ((d[4] & 0xFF) << 8) | (d[5] & 0xFF);
		// LBA bytes are interleaved, with high parts in 10, 8 and 6 and low parts in 11, 9 and 7:
		// d[11]=0x03, d[9]=0x02 and d[7]=0x01, with the rest zero, give 0x030201.
		__LBA = ((long) (d[10] & 0xFF) << 40) | ((long) (d[8] & 0xFF) << 32) | ((long) (d[6] & 0xFF) << 24)
				| ((d[11] & 0xFF) << 16) | ((d[9] & 0xFF) << 8) | (d[7] & 0xFF);
		__Device = d[12];
	}

	public ATAStatus Status() {
		return __Status;
	}

	public long LBA() {
		return __LBA;
	}

	public int SectorCount() {
		return __SectorCount;
	}

	public byte Device() {
		return __Device;
	}
}
