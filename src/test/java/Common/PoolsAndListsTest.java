/*
 * Checks the growable byte list, the array, object and thread pools, the SMART attribute JSON
 * reader and the reflective SetField from TestBase. ByteArrayList either owns its array and grows
 * it, or, when built with the fixed flag, writes into one cache array that other fixed lists
 * share, so their contents overlap while each keeps its own size. The pool tests show that a freed
 * item comes back on the next allocation, and that closing an object pool hands the freed objects
 * to its cleanup callback.
 */
package Common;

import static org.junit.Assert.*;

import Common.Pools.ArrayPool;
import Common.Pools.AtolaThreadPool;
import Common.Pools.ObjectPool;
import Common.Testing.TestBase;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class PoolsAndListsTest extends TestBase {
    @Test
    public void byteArrayListGrowsOrSharesThePerThreadCache() {
        // Starts with room for two bytes, so the adds that follow force growth, leaving six bytes
        // in the list.
        ByteArrayList list = new ByteArrayList(2, false);
        list.Add((byte) 1);
        list.Add(new byte[] { 2, 3, 4 });
        list.Add(ByteBuffer.wrap(new byte[] { 5, 6 }));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, list.ToArray());
        assertThrows(IndexOutOfBoundsException.class, () -> list.Get(6));
        // FixedCache works only on lists created with the fixed flag.
        assertThrows(UnsupportedOperationException.class, list::FixedCache);
        // The count argument limits how many bytes are taken from the buffer; here it takes both,
        // which puts 8 at index 7.
        list.Add(ByteBuffer.wrap(new byte[] { 7, 8 }), 2);
        assertEquals(8, list.Get(7));

        ByteArrayList fixed = new ByteArrayList(true);
        fixed.Add(list);
        // Both fixed lists return the same array, so other sees the 3 written through fixed even
        // though its own size is 0.
        ByteArrayList other = new ByteArrayList(true);
        assertSame(fixed.Array(), other.Array());
        assertSame(fixed.FixedCache(), other.Array());
        assertEquals(3, other.Array()[2]);
        assertEquals(0, other.Size());
        // Asking for more than the shared array holds still yields an array of at least the
        // requested length.
        assertTrue(new ByteArrayList(3_000_000, true).Array().length >= 3_000_000);
    }

    @Test
    public void poolsReuseWhatIsFreed() throws Exception {
        ArrayPool<String> arrays = new ArrayPool<>();
        String[] array = arrays.Allocate(String.class, 4);
        arrays.Free(array);
        // The freed array is handed back once. The pool is then empty, so the next call makes a
        // new array.
        assertSame(array, arrays.Allocate(String.class, 4));
        assertNotSame(array, arrays.Allocate(String.class, 4));

        AtomicInteger created = new AtomicInteger();
        List<StringBuilder> cleaned = new ArrayList<>();
        ObjectPool<StringBuilder> objects = new ObjectPool<>(() -> {
            created.incrementAndGet();
            return new StringBuilder();
        }, cleaned::add);
        StringBuilder first = objects.Allocate();
        objects.Free(first);
        assertSame(first, objects.Allocate());
        // The builder is freed again so that close finds it: the factory ran once, and the cleanup
        // callback received exactly that builder.
        objects.Free(first);
        objects.close();
        assertEquals(1, created.get());
        assertEquals(List.of(first), cleaned);

        AtomicInteger ran = new AtomicInteger();
        // get waits for the task to finish, so the counter is read after it has run.
        AtolaThreadPool.Instance().RunWithReturn(ran::incrementAndGet).get();
        assertEquals(1, ran.get());
    }

    @Test
    public void smartJsonReaderReadsAttributeDescriptions() {
        String json = "{\"5\":[{\"DeviceInfo\":{\"Family\":\"F\",\"Comment\":\"C\",\"Models\":[\"M1\",\"M2\"],"
                + "\"Firmware\":[\"FW\"]},\"Format\":\"raw48\",\"Name\":\"Reallocated\",\"DiskType\":\"HDD\"}],"
                + "\"9\":[{\"DeviceInfo\":{}}]}";
        // A second read of the same text must give an equal map, which relies on value equality of
        // SmartAttributeInfo. Key 9, whose entry holds only an empty DeviceInfo, is left out of
        // the result.
        HashMap<Integer, List<SmartAttributeInfo>> data = ReadSmartJson(json);
        assertEquals(data, ReadSmartJson(json));
        assertEquals(1, data.size());
        SmartAttributeInfo info = data.get(5).get(0);
        assertEquals("Reallocated", info.getName());
        assertEquals("raw48", info.getFormat());
        assertEquals(List.of("M1", "M2"), info.getDeviceInfo().getModels());
        assertEquals("C", info.getDeviceInfo().getComment());
    }

    private static HashMap<Integer, List<SmartAttributeInfo>> ReadSmartJson(String json) {
        SmartJsonReader reader = new SmartJsonReader(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        HashMap<Integer, List<SmartAttributeInfo>> data = reader.GetSmartData();
        reader.Close();
        return data;
    }

    /**
     * Private fields on both a base and a derived class let SetField be tested on both levels of
     * the hierarchy.
     */
    private static class Base {
        private int __Inherited;
    }

    private static class Derived extends Base {
        private String __Own;
    }

    @Test
    public void setFieldReachesOwnAndInheritedPrivateFields() throws Exception {
        Derived target = new Derived();
        SetField(target, "__Own", "x");
        SetField(target, "__Inherited", 5);
        // Setting __Own a second time overwrites the first value. A name found in neither class
        // raises NoSuchFieldException.
        SetField(target, "__Own", "y");
        assertEquals("y", target.__Own);
        assertEquals(5, ((Base) target).__Inherited);
        assertThrows(NoSuchFieldException.class, () -> SetField(target, "__Missing", 1));
    }
}
