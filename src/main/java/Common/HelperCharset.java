/*
 * Lists four text encodings, each with a fixed index; FromI maps an index back to its constant and
 * returns null for any value outside 0 to 3.
 */
package Common;

public enum HelperCharset {
	UTF8(0),
	UTF16LE(1),
	UTF16BE(2),
	US_ASCII(3);

	private final int __Index;

	private HelperCharset(int index) {
		__Index = index;
	}

	public int Index() {
		return __Index;
	}

	public static HelperCharset FromI(int i) {
		switch (i) {
		case 0:
			return HelperCharset.UTF8;
		case 1:
			return HelperCharset.UTF16LE;
		case 2:
			return HelperCharset.UTF16BE;
		case 3:
			return HelperCharset.US_ASCII;
		default:
			return null;
		}
	}
}
