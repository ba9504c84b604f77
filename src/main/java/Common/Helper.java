/*
 * Static helpers that load native libraries, format numbers, blocks, objects and bytes as text,
 * sleep, and write LBA test patterns into byte buffers. The methods are independent and keep no
 * state.
 */
package Common;

import com.google.common.base.Joiner;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

public final class Helper {
	private static final int BYTES_IN_LINE = 16;

	public static void LoadNativeLibrary(String name) {
		System.loadLibrary(name);
	}

	public static String BlocksToText(Block[] blocks) {
		return Joiner.on(CommonConstants.WINDOWS_NEW_LINE).join(blocks);
	}

	public static String Fs(long value) {
		// Locale.ROOT fixes the grouping separator to a comma on any machine, so 1234567 becomes
		// "1,234,567".
		return String.format(Locale.ROOT, "%,d", value);
	}

	/**
	 * Shows the object's class and all its fields by reflection, without calling its own toString.
	 */
	public static String ToString(Object obj) {
		if (obj == null) {
			return "null";
		}
		StringBuilder result = new StringBuilder(obj.getClass().getSimpleName()).append(" {");
		String separator = "";
		// Walks up to Object so inherited fields are listed too, subclass fields first; static
		// fields are skipped and array fields are expanded one level.
		for (Class<?> type = obj.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				result.append(separator).append(field.getName()).append('=');
				separator = ", ";
				try {
					field.setAccessible(true);
					Object value = field.get(obj);
					if (value != null && value.getClass().isArray()) {
						StringBuilder items = new StringBuilder("[");
						for (int i = 0; i < Array.getLength(value); i++) {
							items.append(i > 0 ? ", " : "").append(Array.get(value, i));
						}
						value = items.append(']');
					}
					result.append(value);
				} catch (IllegalAccessException ex) {
					// The name and '=' are already written, so an unreadable field shows as
					// "name=?".
					result.append('?');
				}
			}
		}
		return result.append('}').toString();
	}

	public static String BytesToHexView(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (int offset = 0; offset < bytes.length; offset += BYTES_IN_LINE) {
			int count = Math.min(BYTES_IN_LINE, bytes.length - offset);
			StringBuilder text = new StringBuilder();
			// One line per 16 bytes: an eight-digit hex offset, the bytes in hex (a negative byte
			// such as -1 prints as FF), then printable ASCII with '.' for anything else; 20 bytes
			// yield lines at 00000000 and 00000010.
			result.append(String.format("%08X: ", offset));
			for (int i = 0; i < BYTES_IN_LINE; i++) {
				if (i < count) {
					byte b = bytes[offset + i];
					result.append(String.format("%02X ", b));
					text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
				} else {
					// Pads a short last line with three spaces per missing byte so its text column
					// lines up with full lines.
					result.append("   ");
				}
			}
			result.append(' ').append(text).append("\r\n");
		}
		return result.toString();
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] ConvertToArray(List<T> list, Class<T> type) {
		return list.toArray((T[]) Array.newInstance(type, list.size()));
	}

	public static void ThreadSleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			AtolaLogger.WriteError(ex);
			// Restores the interrupt flag after logging so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	public static void GetBytesFromByteBuffer(ByteBuffer buffer, byte[] bytes) {
		// Absolute bulk get of bytes.length bytes from index 0; the buffer's position is left
		// unchanged.
		buffer.get(0, bytes);
	}

	/**
	 * Fills count sectors from the buffer's start: each sector holds its LBA as repeated 8-byte
	 * little-endian values.
	 */
	public static void FillByteBufferWithLBANumber(ByteBuffer buffer, long lba, int count, int sectorSize) {
		// Works on a duplicate so the caller's byte order and position stay as they were, and
		// every write is absolute. With sectorSize 512 each sector gets 64 copies of its number;
		// sector 3 of a fill starting at LBA 100 holds 103, with the low byte first. Bytes past
		// the last whole 8-byte slot are left untouched.
		ByteBuffer target = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		for (int sector = 0; sector < count; sector++) {
			for (int offset = 0; offset + Long.BYTES <= sectorSize; offset += Long.BYTES) {
				target.putLong(sector * sectorSize + offset, lba + sector);
			}
		}
	}
}
