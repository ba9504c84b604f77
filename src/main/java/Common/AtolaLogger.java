/*
 * A process-wide static logger that appends timestamped lines to a daily log file and can echo
 * each line to an attached console writer. Class initialisation creates the working and Logs
 * folders, then picks the first part of today's log that is no larger than the size limit, and
 * points System.out and System.err at that file. Every Write overload funnels into Write(String),
 * which holds __FileLock while appending. The read-back methods take the same lock. The typed
 * overloads write only for the types that SwitchLogging has turned on.
 */
package Common;

import Common.Enums.AtolaLogType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

public final class AtolaLogger {

    private static String __CurrentLogFileName;

    /**
     * Both formatters must be declared before the static block, because field initialisers run in
     * textual order and the block uses DATE_FORMAT.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yy-MM-dd");
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    private static final String LOGS_FOLDER_NAME;
    /**
     * The limit is in bytes. It is checked only when a part is chosen at class initialisation, so
     * the chosen file keeps growing past it for the rest of the run.
     */
    private static final int MAX_FILE_LENGTH = 10_000_000;
    private static BufferedWriter __ConsolerWriter;

    private static EnumSet<AtolaLogType> __CurrentLogsEnabled = EnumSet.noneOf(AtolaLogType.class);

    private static final Object __FileLock = new Object();
    
    /**
     * Produces the date as yy-MM-dd, a space, the part index and ".log"; for example, part 2 gives
     * "<date> 2.log".
     */
    private static String CreateLogFileName(int partIndex) {
        Date date = new Date();

        return DATE_FORMAT.format(date) + " " + partIndex + ".log";
    }
    
    /**
     * Keeps at most the final symbolsToRead characters. For example, a 150,000-character text with
     * a limit of 100,000 starts at index 50,000, and a shorter text is returned whole.
     */
    private static String GetLastPartOfText(String text, int symbolsToRead){
        int lenght = text.length();
        int start = lenght > symbolsToRead ? lenght - symbolsToRead : 0;
        int sizeToRead = lenght > symbolsToRead ? symbolsToRead : lenght;
        return text.substring(start, start + sizeToRead);
    }

    /**
     * Skips to fileSize minus sizeToRead, then reads sizeToRead characters in a single read call.
     * If the skip fails, the error is logged and reading starts from the beginning. The logging
     * call takes __FileLock again, which works because Java monitors are reentrant.
     */
    private static String ReadLastPartOfFile(File file, long symbolsToRead) throws IOException, FileNotFoundException {
        long fileSize = file.length();

        long sizeToRead = fileSize > symbolsToRead ? symbolsToRead : fileSize;

        try (FileReader reader = new FileReader(file)) {
            try {
                reader.skip(fileSize - sizeToRead);
            } catch (IOException ex) {
                WriteError(ex);
            }

            char[] buffer = new char[(int) sizeToRead];
            int read = reader.read(buffer);
            return new String(buffer, 0, Math.max(read, 0));
        }
    }

    static {
        File directory = new File(CommonConstants.WORKING_FOLDER);
        if (!directory.exists()) {
            directory.mkdir();
        }

        LOGS_FOLDER_NAME = CommonConstants.WORKING_FOLDER + "/Logs";
        directory = new File(LOGS_FOLDER_NAME);
        if (!directory.exists()) {
            directory.mkdir();
        }

        // Pick the first part of today's log that is still below the size limit
        int partIndex = 0;
        // A missing file is created, and the loop repeats with the same index, so the new empty
        // file is chosen on the next pass; if it cannot be created, the loop ends with that name.
        // A file of exactly MAX_FILE_LENGTH bytes is still accepted, and only a larger one moves
        // on to the next index.
        while (true) {
            __CurrentLogFileName = CreateLogFileName(partIndex);
            String logFileName = GetCurrentLogFileName();
            File logFile = new File(logFileName);

            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    System.out.print(e.toString());
                    break;
                }
                continue;
            }

            if (logFile.length() <= MAX_FILE_LENGTH) {

                RouteOutputAndErrorStreamToLogFile();

                break;
            }

            partIndex++;
        }
    }

    private static void RouteOutputAndErrorStreamToLogFile() {
        try {
            String logFileName = GetCurrentLogFileName();
            // The stream is opened in append mode, so the redirected output goes after the
            // existing log lines instead of truncating them.
            PrintStream st = new PrintStream(new FileOutputStream(logFileName, true));

            System.setErr(st);
            System.setOut(st);
        } catch (FileNotFoundException ex) {
            System.out.print(ex.toString());
        }
    }

    /**
     * The three tags have the same width, which keeps typed messages aligned; other types are left
     * untagged.
     */
    private static String PrependHashType(String logString, AtolaLogType type) {
        switch (type) {
            case Hashes:
                return "[HASH] " + logString;
            case Buffers:
                return "[BUFF] " + logString;
            case FIS:
                return "[FIS ] " + logString;
            default:
                return logString;
        }
    }

    public static String GetCurrentLogFileName() {
        return LOGS_FOLDER_NAME + "/" + __CurrentLogFileName;
    }

    public static boolean IsLoggingNow(AtolaLogType type) {
        return __CurrentLogsEnabled.contains(type);
    }

    /**
     * Toggles the type: calling it twice for the same type restores the previous state.
     */
    public static void SwitchLogging(AtolaLogType type) {
        if (__CurrentLogsEnabled.contains(type)) {
            __CurrentLogsEnabled.remove(type);
        } else {
            __CurrentLogsEnabled.add(type);
        }

    }

    public static void WriteWithTime(String message) {
        if (message == null) {
            throw new IllegalArgumentException("message");
        }

        Calendar c = Calendar.getInstance();
        // The hour comes from Calendar.HOUR, a 12-hour clock, and no field is zero-padded, so
        // 9:05:03.007 appears as "9:5:3.7".
        String time = String.format("%d:%d:%d.%d",
                c.get(Calendar.HOUR),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND));

        Write(time + " - " + message);
    }

    public static void Write(AtolaLogType type, String messageFormat, Object... messageParams) {
        if (__CurrentLogsEnabled.contains(type)) {
            // Formatting happens only when parameters are passed, so a message containing '%' with
            // no arguments is logged as-is.
            String message = messageParams.length > 0
                    ? String.format(messageFormat, messageParams)
                    : messageFormat;
            Write(PrependHashType(message, type));
        }
    }

    public static void Write(String message) {
        // The lock serialises appends from all threads and also covers the console echo, so file
        // and console lines stay in the same order.
        synchronized (__FileLock) {
            File file = new File(GetCurrentLogFileName());

            String line = String.format("[%s] %s%s",
                    TIME_FORMAT.format(new Date()),
                    message,
                    CommonConstants.NEW_LINE);

            // The file is reopened in append mode for every line and closed by try-with-resources,
            // so no handle is kept between calls.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.append(line);

                if (__ConsolerWriter != null) {
                    __ConsolerWriter.write(line);
                    __ConsolerWriter.flush();
                }

            } catch (IOException e) {
                System.out.print(e.toString());
            }
        }
    }
    
    /**
     * Writes to the console writer only, and only if one is set. It never touches the log file; it
     * takes __FileLock, which also guards the shared TIME_FORMAT.
     */
    public static void WriteToConsole(String message) {
        synchronized (__FileLock) {
            String line = String.format("[%s] %s%s",
                    TIME_FORMAT.format(new Date()),
                    message,
                    CommonConstants.NEW_LINE);
   
            try {
                if (__ConsolerWriter != null) {
                    __ConsolerWriter.write(line);
                    __ConsolerWriter.flush();
                }

            } catch (IOException e) {
                System.out.print(e.toString());
            }
        }
    }

    public static void Write(String prefix, Throwable e) {
        if (e == null) {
            throw new IllegalArgumentException("e");
        }

        if (prefix == null) {
            throw new IllegalArgumentException("prefix");
        }

        // The message becomes prefix, then the exception text, then one line per stack frame, all
        // as a single log entry.
        StringBuilder sb = new StringBuilder(e.toString() + CommonConstants.NEW_LINE);

        for (StackTraceElement stackTraceElement : e.getStackTrace()) {
            sb.append(stackTraceElement.toString());
            sb.append(CommonConstants.NEW_LINE);
        }
        Write(prefix + sb.toString());
    }

    public static void Write(Throwable e) {
        if (e == null) {
            throw new IllegalArgumentException("e");
        }

        Write("", e);
    }

    public static void Write(StackTraceElement[] traceElements) {

        StringBuilder sb = new StringBuilder();

        for (StackTraceElement stackTraceElement : traceElements) {
            sb.append(stackTraceElement.toString());
            sb.append(CommonConstants.NEW_LINE);
        }

        Write(sb.toString());
    }

    public static void WritetStackTrace() {
        Write(Thread.currentThread().getStackTrace());
    }

    /**
     * When logIt is false, the method returns before the null check, so a null block is accepted
     * while logging is off.
     */
    public static void Write(boolean logIt, Block block, String message) {
        if (!logIt) {
            return;
        }

        if (block == null) {
            throw new IllegalArgumentException("block");
        }

        Write(block.toString()
                + ". "
                + (message == null ? "" : message));
    }

    public static void Write(boolean logIt, long LBA, int LBCount, String message) {
        if (!logIt) {
            return;
        }

        Write("Block (" + LBA + ", " + LBCount + ")"
                + ". "
                + (message == null ? "" : message));
    }

    public static void WriteCritical(String message) {
        if (message == null) {
            throw new IllegalArgumentException("message");
        }

        Write("CRITICAL! " + message);
    }

    public static void WriteError(String message) {
        if (message == null) {
            throw new IllegalArgumentException("message");
        }

        Write("ERROR! " + message);
    }

    public static void WriteWarning(String message) {
        if (message == null) {
            throw new IllegalArgumentException("message");
        }

       Write("WARNING! " + message);
    }
    
    public static void WriteCritical(Throwable ex) {
        Write("CRITICAL! ", ex);
    }

    /**
     * Nothing is written unless the type is enabled. The prefix becomes, for example, "[HASH]
     * ERROR! ".
     */
    public static void WriteError(Throwable ex, AtolaLogType type) {
        if (__CurrentLogsEnabled.contains(type)) {
            Write(PrependHashType("ERROR! ", type), ex);
        }
    }
    
    public static void WriteError(Throwable ex) {
        Write("ERROR! ", ex);
    }

    public static void WriteWarning(Throwable ex) {
        Write("WARNING! ", ex);
    }


    public static void WriteInfo(String message) {
        Write("INFO: " + message);
    }

    public static String GetLastRecordsOfLog() throws FileNotFoundException, IOException {
        synchronized (__FileLock) {
            File file = new File(GetCurrentLogFileName());

            if (!file.exists()) {
                return "GetLastRecordsOfLog(): Log file wasn't found";
            }

            // Returns at most the final 30,000 characters, followed by a separator, so large logs
            // can be returned in bounded size.
            int symbolsToRead = 30_000;

            String result = ReadLastPartOfFile(file, symbolsToRead);
            
            result += "\n\n ******** \n\n";
            
            return result;
        }
    }

    /**
     * The shell-side one-second timeout keeps the command from hanging, and the output is trimmed
     * to its final 100,000 characters.
     */
    public static String GetLinuxDmesg() {
        String result = ShellHelper.RunShellCommand("timeout 1s /bin/dmesg");
        return GetLastPartOfText(result, 100_000);
            
    }

    public static String GetLinuxMemory() {
        String result =  ShellHelper.RunShellCommand("/usr/bin/free -m");
        return GetLastPartOfText(result, 100_000);
    }
    
    public static String GetLinuxCpuInfo(){
        // Takes two snapshots of the aggregate cpu line one second apart and joins them into one
        // awk record. The busy share is the change in user plus system, divided by the change in
        // user plus system plus idle, times 100.
        String result =  ShellHelper.RunShellCommand("cat <(grep 'cpu ' /proc/stat) <(sleep 1 && grep 'cpu ' /proc/stat) | awk -v RS=\"\" '{print ($13-$2+$15-$4)*100/($13-$2+$15-$4+$16-$5) \"%\"}'");
        return "Current CPU Usage: " + result;
    }

    public static String GetAllRecordsOfLog() throws IOException {
        synchronized (__FileLock) {
            File file = new File(GetCurrentLogFileName());

            if (!file.exists()) {
                return "GetAllRecordsOfLog(): Log file wasn't found";
            }

            // Uses the file length as the limit, so the whole file is read.
            long symbolsToRead = file.length();

            String result = ReadLastPartOfFile(file, symbolsToRead);

            return result;
        }
    }

    public static void SetConsoleWriter(BufferedWriter consoleWriter) {
        if (consoleWriter == null) {
            throw new IllegalArgumentException("consoleWriter");
        }

        // Once set, every later Write and WriteToConsole line is also written to this writer and
        // flushed immediately.
        __ConsolerWriter = consoleWriter;
    }
    
    public static void WriteUnexpected(Throwable ex){
        Write("UNEXPECTED! ", ex);
    }

    public static void WriteFormat(String format, Object... params) {
        Write(String.format(format, params));
    }
}
