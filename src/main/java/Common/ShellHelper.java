/*
 * Runs external commands and collects their exit code, standard output and standard error into a
 * ShellResult. Shell commands go to /bin/bash -c as one string; scripts go through Runtime.exec
 * with a runner program prefixed. Both paths share SetShellResultStringOutputs, which drains
 * standard error on a helper thread while the caller drains standard output, then waits for the
 * process to exit. Failures to start or read are logged, not thrown. An interrupt destroys the
 * process and restores the thread's interrupt flag.
 */
package Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ShellHelper {
    private static Process GetShellProcess(String command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder();
        // bash parses the string, so pipes, redirects and quoting in the command work as in a
        // terminal.
        builder.command("/bin/bash", "-c", command);
        return builder.start();
    }

    private static String ExhaustStream(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops line terminators, so every terminator comes back as NEW_LINE, and a final
        // line without one gains it.
        while ((line = reader.readLine()) != null) {
            if (line.equals("")) {
                sb.append(CommonConstants.NEW_LINE);
            } else {
                sb.append(line).append(CommonConstants.NEW_LINE);
            }
        }

        return sb.toString();
    }

    private static ShellResult SetShellResultStringOutputs(Process p, ShellResult res) throws IOException, InterruptedException {
        try (BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            try (BufferedReader stdErrReader = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                // The error stream is read on its own thread, so a child that fills it does not block
                FutureTask<String> stdErrTask = new FutureTask<>(() -> ExhaustStream(stdErrReader));
                new Thread(stdErrTask).start();
                String stdOut = ExhaustStream(stdOutReader);
                String stdErr;
                try {
                    // Blocks until the helper thread has read standard error to its end. A read
                    // failure there arrives as ExecutionException and is rethrown as IOException
                    // carrying the original cause.
                    stdErr = stdErrTask.get();
                } catch (ExecutionException ex) {
                    throw new IOException(ex.getCause());
                }
                // waitFor runs only after both streams reach end of file. The combined output is
                // all of standard output followed by all of standard error, not interleaved by
                // time.
                return res.clone(p.waitFor(), stdOut + stdErr, stdOut, stdErr);
            }
        }
    }

    public static ShellResult RunShellCommandFullWithLog(String command) {
        ShellResult res = RunShellCommandFull(command);
        // Logs after the command has finished, giving its exit code and then its combined output.
        AtolaLogger.Write(String.format("command: \"%s\", exit code: %d", command, res.ExitCode()));
        AtolaLogger.Write(res.Output());
        return res;
    }

    public static ShellResult RunShellCommandFull(String command) {
        if ((command == null) || (command.length() == 0)) {
            throw new IllegalArgumentException("command");
        }

        // Exit code -1 stays when the process can't be run or its output can't be read
        ShellResult result = new ShellResult().clone(-1, "", "", "");
        try {
            Process p = GetShellProcess(command);
            try {
                result = SetShellResultStringOutputs(p, result);
            }
            catch (InterruptedException ex) {
                AtolaLogger.WriteError("ShellHelper.RunShellCommand: " + command + " - " + ex.toString());
                // The process is killed and the interrupt flag set again, so callers further up
                // can still see the interruption.
                p.destroy();
                Thread.currentThread().interrupt();
            }
        }
        catch (IOException ex) {
            AtolaLogger.WriteCritical("Running of " + command + " was unsuccessful: " + ex.toString());
        }
        return result;
    }

    public static String RunShellCommand(String command) {
        // Standard output followed by standard error as one string, or empty when the command
        // could not be run.
        return RunShellCommandFull(command).Output();
    }

    public static String RunShellCommandStdOut(String command) {
        return RunShellCommandFull(command).StdOut();
    }

    public static ShellResult RunScript(String runner, String command) {
        if ((command == null) || (command.length() == 0)) {
            throw new IllegalArgumentException("command");
        }

        // Exit code -1 stays when the process can't be run or its output can't be read
        ShellResult result = new ShellResult().clone(-1, "", "", "");
        try {
            // Runtime.exec splits this string on whitespace without shell parsing. A path or
            // argument containing spaces becomes several arguments, and quote characters are
            // passed through literally.
            Process p = Runtime.getRuntime().exec(runner + " " + command);
            try {
                result = SetShellResultStringOutputs(p, result);
            }
            catch (InterruptedException ex) {
                AtolaLogger.WriteError("ShellHelper.RunScript: " + command + " - " + ex.toString());
                p.destroy();
                Thread.currentThread().interrupt();
            }
        }
        catch (IOException ex) {
            AtolaLogger.WriteCritical("Running of " + command + " was unsuccessful: " + ex.toString());
        }
        return result;
    }

    public static ShellResult RunShScript(String command) {
        return RunScript("/bin/sh", command);
    }

    public static ShellResult RunPythonScript(String command) {
        return RunScript("/usr/bin/python", command);
    }
}
