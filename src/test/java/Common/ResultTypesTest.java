/*
 * Pins the behaviour of the result and value types used for disk and ATA commands.
 * ATAResultWithData carries a command result together with its LBA range and sector info.
 * ATAStatus decodes a status byte and an error byte, caches common states and judges validity.
 * Result wraps a DiskResult with one typed payload, elapsed time and sense data, and an ATA status
 * return descriptor is parsed from that sense data. The last tests cover small holders, argument
 * checks, the Strings table and ReadModel parsing.
 */
package Common;

import static org.junit.Assert.*;

import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.ResultType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ResultTypesTest {
    @Test
    public void ataResultHoldsAndClassifiesTheCommandResult() {
        ATAResultWithData result = new ATAResultWithData(ATAResult.ataOk, 12);
        result.SetLBA(100);
        result.SetSectorCount(8);
        // toString shows the LBA and the sector count in parentheses, followed by the result name
        // and the sector info.
        assertEquals("(100, 8): ataOk 12", result.toString());
        assertTrue(result.IsOK());
        assertFalse(result.IsError() || result.IsTimeout());

        assertTrue(ATAResultWithData.Error().IsError());
        assertSame(ATAResultWithData.EmptyOkResult(), ATAResultWithData.EmptyOkResult());
        // Both DRQ and RDY timeouts count as timeouts.
        assertTrue(new ATAResultWithData(ATAResult.ataDRQTimeout, 0).IsTimeout());
        assertTrue(new ATAResultWithData(ATAResult.ataRDYTimeout, 0).IsTimeout());

        // A null data array comes back as an empty one, and the time defaults to 0.
        ATAResultWithData withData = new ATAResultWithData(ATAResult.ataERR, 7, null);
        assertEquals(7, withData.SectorInfo());
        assertEquals(0, withData.Time());
        assertEquals(0, withData.Data().length);
    }

    @Test
    public void ataStatusDecodesAndJudgesTheRegisters() {
        // The arguments are the status byte and then the error byte. 0x50 with no error is the
        // cached ready state, so Create returns that same object.
        ATAStatus ready = ATAStatus.Create((byte) 0x50, (byte) 0);
        assertSame(ATAStatus.ReadyStatus(), ready);
        assertTrue(ready.IsReady());
        assertFalse(ready.IsSuspiсious());
        // AsInt puts the status in the high byte and the error in the low one: 0x50 with 1 gives
        // 0x5001, and the busy status 0xD0 with error 0 gives 0xD000, which is negative as a
        // short.
        assertEquals(0x5001, ATAStatus.Create((byte) 0x50, (byte) 1).AsInt());
        assertTrue(ready.ToString().contains("RDY: 1; BSY: 0;"));

        assertFalse(ATAStatus.BusyStatus().IsReady());
        assertTrue(ATAStatus.ErrorStatus().Error && ATAStatus.ErrorStatus().Eramnf);
        assertEquals((short) 0xD000, ATAStatus.BusyStatus().AsInt());
    }

    @Test
    public void ataStatusValidityBranches() {
        // Each case sets only the status byte. The asserts fix which bytes count as invalid and
        // which as suspicious, and 0x10 is both.
        assertFalse(ATAStatus.Create((byte) 0x00, (byte) 0).IsValid());
        assertFalse(ATAStatus.Create((byte) 0x10, (byte) 0).IsValid());
        assertFalse(ATAStatus.Create((byte) 0xF4, (byte) 0).IsValid());
        assertFalse(ATAStatus.Create((byte) 0x7E, (byte) 0).IsValid());
        assertFalse(ATAStatus.Create((byte) 0x77, (byte) 0).IsValid());
        assertTrue(ATAStatus.Create((byte) 0x04, (byte) 0).IsValid());
        assertTrue(ATAStatus.Create((byte) 0x04, (byte) 0).IsSuspiсious());
        assertTrue(ATAStatus.Create((byte) 0x70, (byte) 0).IsSuspiсious());
        assertTrue(ATAStatus.Create((byte) 0x10, (byte) 0).IsSuspiсious());
    }

    @Test
    public void ataStatusEqualityIgnoresUndecodedErrorBits() {
        // 0x04 and 0x2C differ only in bits 0x20 and 0x08, which equality ignores. 0x04 and 0x40
        // differ in bits that equality does compare.
        assertEquals(ATAStatus.Create((byte) 0x51, (byte) 0x04), ATAStatus.Create((byte) 0x51, (byte) 0x2C));
        assertNotEquals(ATAStatus.Create((byte) 0x51, (byte) 0x04), ATAStatus.Create((byte) 0x51, (byte) 0x40));
        assertNotEquals(ATAStatus.ReadyStatus(), ATAStatus.BusyStatus());
    }

    @Test
    public void resultShowsEachResultType() {
        assertEquals("Ok", new Result(DiskResult.Ok).toString());
        // Numbers are shown with comma grouping, blocks as their two values in parentheses, and
        // multiple entries are joined by \r\n.
        assertEquals("1,234,567", new Result(true).SetNumberResult(1234567L).toString());
        assertEquals("(0; 1)\r\n(5; 2)",
                new Result(true).SetBlocksResultDeepCopy(new Block[] { new Block(0, 1), new Block(5, 2) }).toString());
        assertEquals("a\r\nb", new Result(true).SetStringsResult(new String[] { "a", "b" }).toString());
        assertEquals("x", new Result(true).SetTextResult("x").toString());

        // new Result(false) carries DiskResult.Error, and with empty text toString falls back to a
        // dump of the fields.
        String empty = new Result(false).SetTextResult("").toString();
        assertTrue(empty, empty.startsWith("Result {") && empty.contains("__Type=Text")
                && empty.contains("__DiskResult=Error"));
    }

    @Test
    public void resultTakesBytesFromItsDataBuffer() {
        ByteBuffer data = ByteBuffer.allocateDirect(20);
        data.put(0, (byte) 'A').put(17, (byte) 0x7F);
        // The bytes come from the first 18 bytes of the direct buffer, not from the 32-byte array.
        Result result = new Result(DiskResult.Ok, new byte[32], data, 18).SetBytesResult();
        assertEquals(18, result.Bytes().length);
        assertEquals(ResultType.Bytes, result.Type());
        // The dump shows 16 bytes per line after a hex offset, pads short lines, prints
        // non-printable bytes as dots and ends with an empty line.
        assertEquals("00000000: 41 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00  A...............\r\n"
                + "00000010: 00 7F                                            ..\r\n\r\n", result.toString());

        Result copy = new Result(new DiskResultWithData(DiskResult.Ok, new byte[] { 1, 2 }, 2));
        assertArrayEquals(new byte[] { 1, 2 }, copy.Bytes());
        // Create returns one shared instance for an Ok result of size 512.
        assertSame(DiskResultWithData.Create(DiskResult.Ok, 512), DiskResultWithData.Create(DiskResult.Ok, 512));
        assertEquals(DiskResult.Timeout, DiskResultWithData.Create(DiskResult.Timeout, 512).DiskResult());
        assertEquals("Ok", new DiskResultWithData(7, 512).toString());
    }

    @Test
    public void resultKeepsElapsedTimeAndStatusDescriptor() {
        Result result = new Result(true).SetElapsedTime(3, TimeUnit.SECONDS);
        // The elapsed time is kept with its unit and converted on read: 3 s is 3000 ms or
        // 3,000,000 µs, and 2 h is 120 min.
        assertEquals(3000, result.ElapsedTimeInMs());
        assertEquals(3_000_000, result.ElapsedTime(TimeUnit.MICROSECONDS));
        assertEquals(120, new Result(true).SetElapsedTime(2, TimeUnit.HOURS).ElapsedTime(TimeUnit.MINUTES));

        byte[] sense = new byte[32];
        // 0x72 marks descriptor-format sense data. The descriptor starts at byte 8 with type 0x09
        // and length 0x0C. Within it, byte 3 holds the error 0x04, bytes 4 and 5 the sector count
        // 0x0102, byte 12 the device and byte 13 the status 0x51.
        sense[0] = 0x72;
        byte[] descriptor = { 0x09, 0x0C, 0x01, 0x04, 0x01, 0x02, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, (byte) 0xE0, 0x51 };
        System.arraycopy(descriptor, 0, sense, 8, descriptor.length);
        ATAStatusReturnDescriptor read = new Result(DiskResult.Error, sense, null, 0).ATAStatusDescriptor();
        assertEquals(ATAStatus.Create((byte) 0x51, (byte) 0x04), read.Status());
        assertEquals(0x0102, read.SectorCount());
        // The LBA bytes are interleaved: descriptor bytes 10, 8, 6, 11, 9 and 7 supply the value
        // from the top down as 0x55, 0x33, 0x11, 0x66, 0x44 and 0x22, giving 0x553311664422.
        assertEquals(0x553311664422L, read.LBA());
        assertEquals((byte) 0xE0, read.Device());

        // Without sense data the descriptor reads as zero. Fixed-format sense 0x70 is not parsed
        // as a descriptor either.
        ATAStatusReturnDescriptor none = new Result(true).ATAStatusDescriptor();
        assertEquals(0, none.LBA());
        assertEquals(0, none.Status().AsInt());
        sense[0] = 0x70;
        assertEquals(0, new ATAStatusReturnDescriptor(sense).SectorCount());
    }

    @Test
    public void smallValueTypes() {
        assertEquals(Pair.Create(1, "a"), new Pair<>(1, "a"));
        assertNotEquals(Pair.Create(1, "a"), Pair.Create(1, "b"));
        assertEquals(Triple.Create(1, 2, 3), Triple.Create(1, 2, 3));
        assertNotEquals(Triple.Create(1, 2, 3), Triple.Create(1, 2, 4));
        Ref<String> ref = new Ref<>("a");
        // Set returns the value it just stored.
        assertEquals("b", ref.Set("b"));
        assertEquals("b", ref.Get());
        assertThrows(IllegalArgumentException.class, () -> Require.NotNull(null));
        assertThrows(IllegalArgumentException.class, () -> Require.Require(false, "m"));
        Require.Require(true);
        assertEquals(HelperCharset.UTF16BE, HelperCharset.FromI(HelperCharset.UTF16BE.Index()));
        // An index with no charset behind it gives null.
        assertNull(HelperCharset.FromI(4));
        // DeviceIndex is the third byte passed in.
        assertEquals(3, new TransferSource((byte) 1, (byte) 2, (byte) 3).DeviceIndex());
        DiskResultWithData failed = DiskResultWithData.CreateEmpty();
        assertSame(failed, new ReadableATAResultException(failed).ResultWithData());

        List<String> models = Arrays.asList("M");
        DeviceInfo info = new DeviceInfo("F", models, models, "C");
        // Setting the family to null leaves the earlier value in place.
        info.setFamily(null);
        assertEquals("F", info.getFamily());
        // SmartAttributeInfo compares by value, including the disk type.
        assertEquals(new SmartAttributeInfo(info, "raw", "N", "HDD"), new SmartAttributeInfo(info, "raw", "N", "HDD"));
        assertNotEquals(new SmartAttributeInfo(info, "raw", "N", "HDD"), new SmartAttributeInfo(info, "raw", "N", "SSD"));
    }

    @Test
    public void stringsAndReadModel() {
        // A key without a matching value gets an empty string, and an empty key is rejected.
        Strings.Add(new String[] { "k1", "k2" }, new String[] { "v1" });
        assertEquals("v1", Strings.Get("k1"));
        assertEquals("", Strings.Get("k2"));
        assertThrows(IllegalArgumentException.class, () -> Strings.Get(""));

        // The array is read in order as the LBA48 flag, the LBA, the sector count and the timeout.
        ReadModel model = ReadModel.ParseModel(new Object[] { true, 100L, 8, 5000 });
        assertTrue(model.isLba48());
        assertEquals(100L, (long) model.getLba());
        assertEquals(8, model.getLbaCount());
        assertEquals(5000, model.getTimeout());
    }
}
