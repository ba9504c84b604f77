/*
 * Demonstrates the buffer toolkit on a file named on the command line. The file's first 64 KiB,
 * rounded up to whole 512-byte sectors, go into a pooled copy buffer. That buffer is hex-dumped,
 * compared with a twin holding one flipped byte, and then compressed, while the whole file is fed
 * in two halves to a HyperscanRegex for the pattern. Every buffer is allocated under one owner
 * object, so a single FreeAll releases them all, and the run ends by printing the newest log
 * lines.
 */
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferComparer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanRegex;

import com.google.common.collect.ImmutableList;

import java.io.BufferedWriter;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Example: reads a file into a copy buffer, compares, compresses and searches it.
 * Usage: Example <file> <pattern>
 */
public class Example {
    private static final int SECTOR_SIZE = 512;
    private static final int BUFFER_SIZE = 64 * 1024;

    private static void Print(String text) {
        AtolaLogger.WriteToConsole(text);
    }

    /**
     * Copies bytes[from, to) into a new direct buffer and flips it, so it reads from position 0 to
     * the range length; for a 9-byte file the halves are [0, 4) and [4, 9).
     */
    private static ByteBuffer Direct(byte[] bytes, int from, int to) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(to - from);
        buffer.put(bytes, from, to - from).flip();
        return buffer;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: Example <file> <pattern>");
            return;
        }
        // AtolaLogger sends System.out to its log file, so the output goes through its console writer
        AtolaLogger.SetConsoleWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileDescriptor.out))));
        byte[] file = Files.readAllBytes(Path.of(args[0]));
        byte[] start = Arrays.copyOf(file, Math.min(file.length, BUFFER_SIZE));
        // Rounds up to whole sectors with a floor of one: 1000 bytes give (1000 + 511) / 512 = 2
        // sectors and a dataSize of 1024, and an empty file still gives one sector; since 65536 is
        // a multiple of 512, dataSize never exceeds BUFFER_SIZE.
        int sectors = Math.max(1, (start.length + SECTOR_SIZE - 1) / SECTOR_SIZE);
        int dataSize = sectors * SECTOR_SIZE;

        // 1. Read the file's first bytes into a pooled copy buffer
        CopyBufferManager manager = CopyBufferManager.Instance();
        manager.Configure(4, BUFFER_SIZE, ImmutableList.of());
        Object owner = new Object();
        CopyBuffer buffer = manager.AllocateCommonBuffer(1, owner);
        buffer.FillBuffer(start);
        // Marks the data as read with an Ok result before comparing; the comparer treats a failed
        // result as the whole block unmatched.
        buffer.Setup(DiskResultWithData.Create(DiskResult.Ok, dataSize), dataSize);
        Print("First bytes of " + args[0] + ":\n" + buffer.DumpBytes(0, Math.min(64, dataSize)));

        // 2. Compare with a copy that has one sector changed
        CopyBuffer changed = manager.AllocateCommonBuffer(1, owner);
        changed.FillBuffer(start);
        changed.Setup(DiskResultWithData.Create(DiskResult.Ok, dataSize), dataSize);
        // Divides before multiplying to land on the start of the middle sector: 128 sectors give
        // 64 * 512 = 32768, so one unmatched sector at 64 is expected.
        int changedOffset = sectors / 2 * SECTOR_SIZE;
        changed.Fill(changedOffset, 1, (byte) ~changed.Buffer().get(changedOffset));
        Block block = new Block(0, sectors);
        Print("Unmatched blocks of " + block + ": "
                + Arrays.toString(new CopyBufferComparer().Compare(buffer, changed, block, SECTOR_SIZE).UnmatchedBlocks()));

        // 3. Compress with LZ4
        CopyBuffer compressed = manager.AllocateCompressedBuffer(buffer, owner);
        Print(String.format("Size before compression: %d, after: %d, compressed: %b",
                dataSize, compressed.Size(), compressed.IsByteBufferCompressed()));

        // 4. Search the whole file, fed in two parts
        try (HyperscanRegex regex = HyperscanRegex.Create(args[1], (from, to) -> {
            Print("Match of " + args[1] + " ends at " + to);
            return false;
        }, null, 0)) {
            regex.Feed(Direct(file, 0, file.length / 2), false);
            regex.Feed(Direct(file, file.length / 2, file.length), true);
        } catch (HyperscanException ex) {
            Print("Pattern " + args[1] + " failed: " + ex.getMessage());
        }

        // 5. Free the buffers and show the end of the log
        manager.FreeAll(owner);
        String[] log = AtolaLogger.GetLastRecordsOfLog().trim().split("\n");
        Print("Last records of " + AtolaLogger.GetCurrentLogFileName() + ":\n"
                + String.join("\n", Arrays.copyOfRange(log, Math.max(0, log.length - 5), log.length)));
    }
}
