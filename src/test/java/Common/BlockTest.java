/*
 * Tests Block arithmetic, where Block(start, length) covers sectors start to start + length - 1.
 * They also cover merging, intersection and sorted insertion, the BlockComparisonResult that
 * collects unmatched blocks, and ByteArrayComparer's sector-by-sector comparison.
 */
package Common;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class BlockTest {
    private static ArrayList<Block> List(Block... blocks) {
        return new ArrayList<>(Arrays.asList(blocks));
    }

    @Test
    public void blockArithmetic() {
        Block block = new Block(10, 5);
        // Block(10, 5) covers 10 to 14, so Block(11, 4) fits and Block(11, 5), which reaches 15,
        // does not; Block(15, 1) starts just past the end and does not intersect.
        assertTrue(block.Includes(new Block(11, 4)));
        assertFalse(block.Includes(new Block(11, 5)));
        assertTrue(block.Intersects(new Block(14, 1)));
        assertFalse(block.Intersects(new Block(15, 1)));
        assertEquals(new Block(15, 5), Block.Next(block));
        assertEquals(new Block(5, 5), Block.Previous(block));
        // Slice(12) keeps the part from sector 12 to the original end, which is 3 sectors.
        assertEquals(new Block(12, 3), block.Slice(12));
        assertThrows(IllegalArgumentException.class, () -> new Block(0, -1));
    }

    @Test
    public void mergeJoinsOverlappingAndAdjacentBlocksOnly() {
        assertEquals(new Block(0, 10), Block.Merge(new Block(0, 5), new Block(5, 5)));
        assertEquals(new Block(0, 10), Block.Merge(new Block(3, 7), new Block(0, 4)));
        // A one-sector gap stops the merge, while touching or overlapping blocks merge in either
        // argument order.
        assertNull(Block.Merge(new Block(0, 5), new Block(6, 5)));

        assertEquals(List(new Block(0, 10), new Block(20, 1)),
                Block.CreateMergedCopy(List(new Block(0, 5), new Block(5, 5), new Block(20, 1))));
        // Input out of order still merges into one block, so the merge does not rely on sorted
        // input.
        assertEquals(List(new Block(0, 15)), Block.CreateMergedCopy(List(new Block(0, 5), new Block(10, 5), new Block(5, 5))));
        // The 5-sector block is expected to be dropped, while the two adjacent 1-sector blocks
        // merge into Block(7, 2).
        assertEquals(List(new Block(7, 2), new Block(20, 1)), Block.CreateMergedCopyWithoutLongBlocks(
                List(new Block(0, 5), new Block(7, 1), new Block(8, 1), new Block(20, 1))));

        ArrayList<Block> sorted = List(new Block(0, 2), new Block(2, 2), new Block(10, 1), new Block(11, 1));
        Block.MergeSortedBlocks(sorted);
        assertEquals(List(new Block(0, 4), new Block(10, 2)), sorted);
    }

    @Test
    public void intersectionRules() {
        assertEquals(new Block(5, 5), Block.Intersect(new Block(0, 10), new Block(5, 10)));
        // Ends are exclusive, so blocks that only touch have no intersection.
        assertNull(Block.Intersect(new Block(0, 5), new Block(5, 5)));
        // NotIntersect returns the parts of both blocks outside their overlap, and an empty list,
        // not both blocks, when they only touch.
        assertEquals(List(new Block(0, 5), new Block(10, 5)), Block.NotIntersect(new Block(0, 10), new Block(5, 10)));
        assertTrue(Block.NotIntersect(new Block(0, 5), new Block(5, 5)).isEmpty());

        // ExcludeIntersection returns what is left of the second block after removing the first: a
        // second block surrounding the first splits into two pieces, and a disjoint one comes back
        // whole.
        assertEquals(List(new Block(10, 5)), Block.ExcludeIntersection(new Block(0, 10), new Block(5, 10)));
        assertEquals(List(new Block(0, 3)), Block.ExcludeIntersection(new Block(3, 10), new Block(0, 5)));
        assertEquals(List(new Block(0, 2), new Block(5, 5)), Block.ExcludeIntersection(new Block(2, 3), new Block(0, 10)));
        assertEquals(List(new Block(10, 5)), Block.ExcludeIntersection(new Block(0, 5), new Block(10, 5)));

        ArrayList<Block> blocks = List(new Block(0, 10));
        // The overlapping entry is narrowed to the intersection, which is also returned, while a
        // disjoint block is appended and returned as is.
        assertEquals(new Block(5, 5), Block.IntersectAdd(blocks, new Block(5, 10)));
        assertEquals(new Block(30, 1), Block.IntersectAdd(blocks, new Block(30, 1)));
        assertEquals(List(new Block(5, 5), new Block(30, 1)), blocks);
    }

    @Test
    public void insertInSortedListKeepsOrder() {
        ArrayList<Block> sorted = List(new Block(0, 2), new Block(10, 2));
        assertEquals(1, Block.InsertInSortedList(sorted, new Block(5, 1)));
        assertEquals(3, Block.InsertInSortedList(sorted, new Block(20, 1)));
        assertEquals(0, Block.InsertInSortedList(sorted, new Block(0, 5)));
        // Block(1, 1) is expected to be rejected with -1 and left out of the list, while Block(0,
        // 5) went in at index 0 ahead of Block(0, 2).
        assertEquals(-1, Block.InsertInSortedList(sorted, new Block(1, 1)));
        assertEquals(List(new Block(0, 5), new Block(0, 2), new Block(5, 1), new Block(10, 2), new Block(20, 1)), sorted);
        ArrayList<Block> empty = new ArrayList<>();
        assertEquals(0, Block.InsertInSortedList(empty, new Block(7, 1)));
        assertEquals(List(new Block(7, 1)), empty);
    }

    @Test
    public void comparisonResultCollectsUnmatchedBlocks() {
        BlockComparisonResult result = new BlockComparisonResult(new Block(0, 100), List(new Block(0, 2), new Block(4, 2)));
        result.Merge(new BlockComparisonResult(new Block(0, 100), List(new Block(2, 2), new Block(50, 1))));
        // Merge joins the adjacent pieces 0-1, 2-3 and 4-5 into Block(0, 6); the difference count
        // is 6 + 1 = 7 sectors over 2 intervals.
        assertArrayEquals(new Block[] { new Block(0, 6), new Block(50, 1) }, result.UnmatchedBlocks());
        assertEquals(7, result.DifferenceCount());
        assertEquals(2, result.IntervalCount());

        BlockComparisonResult empty = new BlockComparisonResult(new Block(0, 8));
        assertTrue(empty.IsOK());
        empty.AddError(new Block(0, 8));
        assertFalse(empty.IsOK());
        assertEquals(8, empty.DifferenceCount());
        assertThrows(IllegalArgumentException.class, () -> empty.Merge(null));
    }

    @Test
    public void byteArrayComparerFindsUnmatchedSectors() {
        byte[] a = new byte[512 * 6];
        byte[] b = new byte[512 * 6];
        // With 512-byte sectors the changed bytes 515, 1535 and 2560 fall in sectors 1, 2 and 5,
        // which map to 101-102 and 105 within Block(100, 6).
        b[512 + 3] = 1;
        b[1024 + 511] = 1;
        b[512 * 5] = 1;
        BlockComparisonResult result = new ByteArrayComparer().Compare(a, b, new Block(100, 6));
        assertArrayEquals(new Block[] { new Block(101, 2), new Block(105, 1) }, result.UnmatchedBlocks());
        assertTrue(new ByteArrayComparer().Compare(a, a.clone(), new Block(100, 6)).IsOK());
    }
}
