/*
 * Tests AtolaLogger, AtolaStringList, ShellHelper and AutoCheckerHelper on a Linux host. The
 * logger must write to the current log file and to the console writer, and must start even without
 * a usable Logs folder. Other tests cover switching typed logging on and off, system reports,
 * string list growth and serialization, the PCIe link report against real and fake lspci, and
 * running shell, sh and Python commands. Two tests start child JVMs that run one Java source file
 * on the test class path.
 */
package Common;

import static org.junit.Assert.*;

import Common.Enums.AtolaLogType;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerAndShellTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loggerWritesToTheDailyFileAndTheConsoleWriter() throws Exception {
        StringWriter console = new StringWriter();
        // Sends console output to a StringWriter so the test can read what the logger printed.
        AtolaLogger.SetConsoleWriter(new BufferedWriter(console));
        // A nanoTime suffix keeps the marker unique among records already in the shared log.
        String marker = "marker-" + System.nanoTime();
        AtolaLogger.WriteError(marker);
        AtolaLogger.WriteToConsole("console-only-" + marker);

        assertTrue(new File(AtolaLogger.GetCurrentLogFileName()).getName().matches("\\d\\d-\\d\\d-\\d\\d \\d+\\.log"));
        assertTrue(AtolaLogger.GetLastRecordsOfLog().contains("ERROR! " + marker));
        // Errors reach both the log and the console with an "ERROR! " prefix, while text passed to
        // WriteToConsole never enters the log.
        assertFalse(AtolaLogger.GetAllRecordsOfLog().contains("console-only-" + marker));
        assertTrue(console.toString().contains("ERROR! " + marker));
        assertTrue(console.toString().contains("console-only-" + marker));
        assertThrows(IllegalArgumentException.class, () -> AtolaLogger.SetConsoleWriter(null));

        // Non-ASCII text must read back intact, and neither reader may return NUL characters.
        AtolaLogger.Write("Диск " + marker);
        assertTrue(AtolaLogger.GetAllRecordsOfLog().contains("Диск " + marker));
        assertFalse(AtolaLogger.GetAllRecordsOfLog().contains("\0"));
        assertFalse(AtolaLogger.GetLastRecordsOfLog().contains("\0"));
    }

    @Test
    public void loggerStartsWhenTheLogFileCannotBeCreated() throws Exception {
        // A child JVM starts the logger while a plain file stands where the Logs folder should be
        File logs = new File(AtolaLogger.GetCurrentLogFileName()).getParentFile();
        File moved = new File(logs.getParentFile(), "Logs-" + System.nanoTime());
        File main = folder.newFile("StartLogger.java");
        Files.writeString(main.toPath(), "public class StartLogger { public static void main(String[] a) {"
                + " Common.AtolaLogger.WriteInfo(\"started\"); } }");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        assertTrue(logs.renameTo(moved));
        Process child = null;
        try {
            assertTrue(logs.createNewFile());
            // The java launcher runs the single source file directly; exit code 0 shows the logger
            // started even with a plain file where the Logs folder should be.
            child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertTrue(child.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
        } finally {
            // Cleanup runs even on failure: it kills a child still running, deletes the
            // placeholder file and moves the real Logs folder back for later tests.
            if (child != null) {
                child.destroyForcibly().waitFor();
            }
            logs.delete();
            assertTrue(moved.renameTo(logs));
        }
    }

    @Test
    public void typedLoggingWritesOnlyWhileSwitchedOn() throws Exception {
        String marker = "typed-" + System.nanoTime();
        boolean wasOn = AtolaLogger.IsLoggingNow(AtolaLogType.Hashes);
        // Turns Hashes logging off first, since SwitchLogging toggles and the starting state is
        // not known.
        if (wasOn) {
            AtolaLogger.SwitchLogging(AtolaLogType.Hashes);
        }
        AtolaLogger.Write(AtolaLogType.Hashes, "off %s", marker);
        AtolaLogger.SwitchLogging(AtolaLogType.Hashes);
        assertTrue(AtolaLogger.IsLoggingNow(AtolaLogType.Hashes));
        AtolaLogger.Write(AtolaLogType.Hashes, "on %s", marker);
        // A message with a percent sign and no arguments must be written as given, not treated as
        // a format string.
        AtolaLogger.Write(AtolaLogType.Hashes, "100% " + marker);
        AtolaLogger.SwitchLogging(AtolaLogType.Hashes);
        assertFalse(AtolaLogger.IsLoggingNow(AtolaLogType.Hashes));

        String log = AtolaLogger.GetAllRecordsOfLog();
        assertFalse(log.contains("off " + marker));
        assertTrue(log.contains("[HASH] on " + marker));
        assertTrue(log.contains("[HASH] 100% " + marker));
    }

    @Test
    public void linuxStateReports() {
        assertTrue(AtolaLogger.GetLinuxMemory().contains("Mem:"));
        // The CPU figure may be in scientific notation, hence the e and minus in the pattern.
        assertTrue(AtolaLogger.GetLinuxCpuInfo().matches("Current CPU Usage: [0-9.e-]+%\\s*"));
        assertNotNull(AtolaLogger.GetLinuxDmesg());
    }

    @Test
    public void stringListGrowsAndCounts() throws Exception {
        AtolaStringList list = new AtolaStringList();
        for (int i = 0; i < 150; i++) {
            list.Add("s" + i);
        }
        list.Add(0, "first");
        assertEquals(151, list.Values().length);
        assertEquals("first", list.Values()[0]);
        // LastMessage is expected to be the last element, s149, not the string inserted most
        // recently at index 0.
        assertEquals("s149", list.LastMessage());
        // "first" has 5 characters, s0-s9 have 2 each, s10-s99 have 3 and s100-s149 have 4: 5 + 20
        // + 270 + 200 = 495.
        assertEquals(5 + 10 * 2 + 90 * 3 + 50 * 4, list.SymbolCount());
        assertThrows(IndexOutOfBoundsException.class, () -> list.Add(152, "x"));
        list.Clear();
        assertEquals("", list.LastMessage());
        assertEquals(0, list.SymbolCount());

        list.Add("kept");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(list);
        AtolaStringList copy = (AtolaStringList) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // A deserialized copy must keep its content and still accept new strings.
        copy.Add("added");
        assertArrayEquals(new String[] { "kept", "added" }, copy.Values());
    }

    @Test
    public void pcieLinkReportCoversEveryDevice() throws Exception {
        String lspci = ShellHelper.RunShellCommandStdOut("lspci");
        String report = AutoCheckerHelper.GetWidthAndGen();
        for (String line : lspci.split("\n")) {
            assertTrue(report.contains(line + "\n"));
        }
        String[] lines = report.split("\n");
        // Each lspci line becomes three report lines: the device line, its speed and its width.
        assertEquals(lspci.split("\n").length * 3, lines.length);
        for (int i = 0; i < lines.length; i += 3) {
            assertTrue(lines[i + 1].matches("Speed : [0-5]|Cannot parse speed"));
            assertTrue(lines[i + 2].matches("Width : \\d+|Cannot parse width"));
        }

        // A child JVM whose PATH starts with an lspci that prints the pciutils 3.9 and the older LnkSta layouts
        File lspciScript = new File(folder.getRoot(), "lspci");
        // Without -vv the fake prints two devices; with -vv its third argument is taken as the
        // address, which picks the LnkSta layout to print.
        Files.writeString(lspciScript.toPath(), "#!/bin/sh\nif [ \"$1\" != -vv ]; then printf '00:01.0 A\\n00:02.0 B\\n'\n"
                + "elif [ \"$3\" = 00:01.0 ]; then printf '\\tLnkSta:\\tSpeed 8GT/s (downgraded), Width x4 (downgraded)\\n'\n"
                + "else printf '\\tLnkSta:\\tSpeed 2.5GT/s, Width x2, TrErr- Train-\\n'; fi\n");
        assertTrue(lspciScript.setExecutable(true));
        File main = folder.newFile("WidthAndGen.java");
        Files.writeString(main.toPath(), "public class WidthAndGen { public static void main(String[] a) {"
                + " System.out.print(Common.AutoCheckerHelper.GetWidthAndGen()); } }");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // The expected report maps 8GT/s to Speed 3 and 2.5GT/s to Speed 1, and reads x4 and x2 as
        // widths 4 and 2, despite the "(downgraded)" suffixes.
        assertEquals("00:01.0 A\nSpeed : 3\nWidth : 4\n00:02.0 B\nSpeed : 1\nWidth : 2\n",
                ShellHelper.RunShellCommandStdOut(String.format("PATH='%s':\"$PATH\" '%s' -cp '%s' '%s'",
                        folder.getRoot(), java, System.getProperty("java.class.path"), main)));
    }

    @Test(timeout = 60000)
    public void shellHelperRunsCommandsAndScripts() throws Exception {
        // RunShellCommandFull keeps stdout, stderr and the exit code apart, while RunShellCommand
        // returns both streams merged.
        ShellResult result = ShellHelper.RunShellCommandFull("echo out; echo err >&2; exit 3");
        assertEquals(3, result.ExitCode());
        assertEquals("out\n", result.StdOut());
        assertEquals("err\n", result.StdErr());
        assertEquals("out\nerr\n", ShellHelper.RunShellCommand("echo out; echo err >&2"));
        // Writes 200000 bytes to stderr, and the expected length is one more than that.
        assertEquals(200001, ShellHelper.RunShellCommandFull("head -c 200000 /dev/zero | tr '\\0' e >&2").StdErr().length());
        assertThrows(IllegalArgumentException.class, () -> ShellHelper.RunShellCommand(""));

        File sh = folder.newFile("a.sh");
        Files.writeString(sh.toPath(), "echo sh-$((2+3))\n");
        assertEquals("sh-5", ShellHelper.RunShScript(sh.getPath()).TrimmedOutput());
        File py = folder.newFile("a.py");
        Files.writeString(py.toPath(), "print(2 ** 10)\n");
        assertEquals("1024", ShellHelper.RunPythonScript(py.getPath()).TrimmedOutput());
        // A runner that does not exist yields empty output rather than an exception.
        assertEquals("", ShellHelper.RunScript("/nonexistent/runner", "x").Output());
    }
}
