/*
 * Drives HyperscanRegex through streaming scans. Each Feed passes one chunk, match end offsets
 * count from the start of the stream, and a Feed marked as last ends the stream, so later feeds
 * throw. Callbacks receive (from, to) and return true to stop scanning, which surfaces as
 * HyperscanTerminatedException; most callbacks here record the match and then return false through
 * && false. Compile errors and invalid calls are raised as HyperscanException carrying an
 * HsResult.
 */
package Common.Regex;

import static org.junit.Assert.*;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class HyperscanRegexTest {
    private static ByteBuffer Direct(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // flip leaves the position at 0 and the limit at the byte count, so Feed sees exactly the
        // encoded text.
        return ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
    }

    @Test
    public void matchesAcrossFeeds() throws Exception {
        List<Long> ends = new ArrayList<>();
        try (HyperscanRegex regex = HyperscanRegex.Create("foo", (from, to) -> ends.add(to) && false, null, 0)) {
            regex.Compile();
            regex.Feed(Direct("xxfo"), false);
            // The first match spans both chunks and ends at stream offset 5; the second foo ends
            // at 9.
            regex.Feed(Direct("oyfoo"), false);
            // Reset starts a new stream, so the next match ends at offset 4, counted from zero
            // again.
            regex.Reset();
            regex.Feed(Direct("ofoo"), true);
            assertThrows(HyperscanException.class, () -> regex.Feed(Direct("foo"), false));
        }
        assertEquals(List.of(5L, 9L, 4L), ends);
    }

    @Test
    public void closeAfterTheLastFeedReleasesTheRegex() throws Exception {
        HyperscanRegex regex = HyperscanRegex.Create("a", (from, to) -> false, null, 0);
        regex.Feed(Direct("a"), true);
        regex.close();
        // The native context holds the regex until close frees it
        WeakReference<HyperscanRegex> reference = new WeakReference<>(regex);
        regex = null;
        // Collection is not immediate, so GC is requested up to 50 times with 20 ms pauses, about
        // one second in all.
        for (int i = 0; i < 50 && reference.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(reference.get());
    }

    @Test
    public void extensionsFlagsAndEndOfDataMatches() throws Exception {
        List<String> matches = new ArrayList<>();
        HyperscanRegex regex = HyperscanRegex.Create(new String[] { "a+", "B$" },
                new HyperscanCallback[] { (from, to) -> matches.add("a" + from + "-" + to) && false,
                        (from, to) -> matches.add("B" + to) && false },
                new HyperscanExpressionExtensions[] { new HyperscanExpressionExtensions(null, null, 2L),
                        HyperscanExpressionExtensions.Empty() },
                new int[] { HyperscanRegexFlags.StartOfMatch, HyperscanRegexFlags.Caseless });
        ByteBuffer data = Direct("-aaa-b");
        // Scanning begins at the buffer's position, so offsets count from the first 'a' across the
        // five bytes "aaa-b".
        data.position(1);
        regex.Feed(data, true);
        // With start-of-match reporting, a+ gives start 0 with ends 2 and 3; under its extension
        // no match ending at 1 appears. Caseless lets B$ match the final b, ending at 5, which is
        // the end of data because this feed is the last.
        assertEquals(List.of("a0-2", "a0-3", "B5"), matches);
        regex.close();

        List<Long> ends = new ArrayList<>();
        try (HyperscanRegex utf8 = HyperscanRegex.Create("disk\uD83D\uDCBE", (from, to) -> ends.add(to) && false, null,
                HyperscanRegexFlags.Utf8)) {
            // The last character encodes to four UTF-8 bytes, so the match ends at 4 + 4 = 8.
            utf8.Feed(Direct("disk\uD83D\uDCBE"), true);
        }
        assertEquals(List.of(8L), ends);
    }

    @Test
    public void errorsAreReportedAsHyperscanExceptions() throws Exception {
        HyperscanException error = assertThrows(HyperscanException.class,
                () -> HyperscanRegex.Create("(", (from, to) -> false, null, 0).Compile());
        assertEquals(HsResult.HS_COMIPLER_ERROR, error.Result());
        assertEquals(0, error.Error().ExpressionNumber());
        assertFalse(error.Error().Message().isEmpty());

        // Some patterns fail inside Create itself, without an explicit Compile.
        assertThrows(HyperscanException.class, () -> HyperscanRegex.Create("a{2000}", (from, to) -> false, null, 0));

        HyperscanRegex stopping = HyperscanRegex.Create("a", (from, to) -> true, null, 0);
        // The callback returns true at the first match, which stops the scan. A heap buffer fed
        // after that is rejected with HS_INVALID.
        assertThrows(HyperscanTerminatedException.class, () -> stopping.Feed(Direct("aa"), false));
        HyperscanException invalid = assertThrows(HyperscanException.class,
                () -> stopping.Feed(ByteBuffer.wrap(new byte[] { 'b' }), false));
        assertEquals(HsResult.HS_INVALID, invalid.Result());
        stopping.close();
    }
}
