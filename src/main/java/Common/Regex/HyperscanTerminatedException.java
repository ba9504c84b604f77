/*
 * Signals that a scan stopped because a match callback returned true.
 */
package Common.Regex;

public class HyperscanTerminatedException extends HyperscanException {
    public HyperscanTerminatedException(String message) {
        super(message);
    }
}
