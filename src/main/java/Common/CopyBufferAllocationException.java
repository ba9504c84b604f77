/*
 * Checked exception with a message, thrown when a copy buffer cannot be allocated.
 */
package Common;

public class CopyBufferAllocationException extends Exception {
    public CopyBufferAllocationException(String message) {
        super(message);
    }
}
