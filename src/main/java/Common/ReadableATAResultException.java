package Common;

import java.io.IOException;

/**
 * IOException carrying the disk result of a failed read.
 */
public class ReadableATAResultException extends IOException {
	private DiskResultWithData __ResultWithData;

	public ReadableATAResultException(DiskResultWithData resultWithData) {
		this.__ResultWithData = resultWithData;
	}

	public DiskResultWithData ResultWithData() {
		return this.__ResultWithData;
	}
}
