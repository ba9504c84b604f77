/*
 * Immutable record of a finished command: exit code, combined output, standard output and standard
 * error.
 */
package Common;

public class ShellResult {
    private final int __ExitCode;
    private final String __Output;
    private final String __StdOut;
    private final String __StdErr;

    private ShellResult(int exitCode, String output, String stdOut, String stdErr) {
        __Output = output;
        __StdOut = stdOut;
        __StdErr = stdErr;
        __ExitCode = exitCode;
    }

    /**
     * Defaults to exit code 0 with empty texts.
     */
    public ShellResult() {
        this(0, "", "", "");
    }

    /**
     * Ignores this instance's values and returns a new result built from the arguments; with the
     * constructor private, this is how callers set values.
     */
    public ShellResult clone(int exitCode, String output, String stdOut, String stdErr) {
        return new ShellResult(exitCode, output, stdOut, stdErr);
    }

    public String Output() {
        return __Output;
    }

    public String TrimmedOutput() {
        return __Output.trim();
    }

    public String StdOut() {
        return __StdOut;
    }

    public String StdErr() {
        return __StdErr;
    }

    public int ExitCode() {
        return __ExitCode;
    }
}
