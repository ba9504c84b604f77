package Common;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IReadable {
	/**
	 * Reads data from {@code position} offset and writes to {@code dst} buffer
	 */
	int Read(ByteBuffer dst, long position) throws IOException;

	long Size();
}
