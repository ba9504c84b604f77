/*
 * Models a contiguous run of sectors as a starting LBA plus a count, with LastLBA as the inclusive
 * end and NextAfterLastLBA as the exclusive end. Static helpers compute the overlaps, unions and
 * leftovers of two runs, and they maintain lists of runs. Merge and CreateMergedCopy coalesce
 * overlapping or touching runs in any order, while InsertInSortedList and MergeBlockInCollection
 * assume a list sorted by LBA. List helpers change the list passed to them, and IncreaseLBCount
 * can grow a run's count after construction.
 */
package Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Block {
    protected final long __LBA;
    protected long __Count;

    public Block() {
        this.__LBA = 0;
        this.__Count = 0;
    }

    /**
     * A zero count is accepted and gives a run whose LastLBA is one below its start; only a
     * negative count is rejected.
     */
    public Block(long LBA, long count, long accessTime) {
        if (count < 0) {
            throw new IllegalArgumentException("LBCount");
        }

        this.__LBA = LBA;
        this.__Count = count;
    }

    public Block(long LBA, long count) {
        this(LBA, count, 0);
    }

    /**
     * Runs can merge when they overlap or when one ends right before the other starts. (10;5)
     * covers 10 to 14, so (15;3), which starts at its NextAfterLastLBA, qualifies, while (16;3)
     * does not.
     */
    private static final boolean CanBlocksBeMerged(Block thisBlock, Block otherBlock) {
        return thisBlock.Intersects(otherBlock) || thisBlock.LBA() == otherBlock.NextAfterLastLBA()
                || thisBlock.NextAfterLastLBA() == otherBlock.LBA();
    }

    /**
     * Uses the exclusive end on both sides: (10;5) includes (12;3) because 12+3 = 15 is not beyond
     * 10+5 = 15.
     */
    public final boolean Includes(Block readBlock) {
        if (readBlock == null) {
            throw new IllegalArgumentException("readBlock");
        }

        boolean result =
                (__LBA <= readBlock.LBA()) && ((readBlock.LBA() + readBlock.Count()) <= (__LBA + __Count));
        return result;
    }

    /**
     * True only when a single list entry contains the whole block; a block spread across two
     * adjacent entries is not reported as included.
     */
    public static final boolean Includes(ArrayList<Block> arrayOfBlocks, Block block) {
        if (arrayOfBlocks == null)
            throw new IllegalArgumentException("arrayOfBlocks");
        if (block == null)
            throw new IllegalArgumentException("block");

        for (Block blockFromArray : arrayOfBlocks) {
            if (blockFromArray.Includes(block))
                return true;
        }

        return false;
    }

    public long First() {
        return this.__LBA;
    }

    public long Last() {
        return this.LastLBA();
    }

    public final long LBA() {
        return this.__LBA;
    }

    public final long Count() {
        return this.__Count;
    }

    public final int CountAsInt() {
        return (int) this.__Count;
    }

    public final long NextAfterLastLBA() {
        return this.__LBA + this.__Count;
    }

    public final long LastLBA() {
        return this.__LBA + this.__Count - 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Block other = (Block) obj;
        if (this.__LBA != other.__LBA) {
            return false;
        }
        if (this.__Count != other.__Count) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(__LBA, __Count);
    }

    public boolean Intersects(Block otherBlock) {
        if (otherBlock == null) {
            throw new IllegalArgumentException("otherBlock");
        }

        boolean noIntersection =
                (this.__LBA > otherBlock.LastLBA()) || (otherBlock.LBA() > LastLBA());
        return !noIntersection;
    }

    @Override
    public String toString() {
        return "(" + __LBA + "; " + __Count + ")";
    }

    public void IncreaseLBCount() {
        __Count++;
    }

    /**
     * Returns a run of equal length that starts at the exclusive end, so (10;5) gives (15;5);
     * Previous below gives (5;5).
     */
    public static Block Next(Block block) {
        if (block == null) {
            throw new IllegalArgumentException("block");
        }

        return new Block(block.LBA() + block.Count(), block.Count());
    }

    public static Block Previous(Block block) {
        if (block == null) {
            throw new IllegalArgumentException("block");
        }

        return new Block(block.LBA() - block.Count(), block.Count());
    }

    Block FromStartEndLba(long startLba, long endLba) {
        return new Block(startLba, endLba - startLba + 1);
    }

    /**
     * sectorOffset is taken as an absolute LBA, not as an offset from this run's start:
     * (10;5).Slice(12) gives (12;3).
     */
    public Block Slice(long sectorOffset) {
        return FromStartEndLba(sectorOffset, LastLBA());
    }

    /**
     * Returns the smallest run covering both, or null when they neither overlap nor touch. (10;5)
     * with (15;3) gives start 10 and last max(14, 17) = 17, hence (10;8).
     */
    public static Block Merge(Block thisBlock, Block otherBlock) {
        if (thisBlock == null) {
            throw new IllegalArgumentException("thisBlock");
        }
        if (otherBlock == null) {
            throw new IllegalArgumentException("otherBlock");
        }

        if (CanBlocksBeMerged(thisBlock, otherBlock)) {
            long thisLBA = thisBlock.LBA();
            long otherLBA = otherBlock.LBA();
            long thisLastLBA = thisBlock.LastLBA();
            long otherLastLBA = otherBlock.LastLBA();
            long newLBA = (thisLBA < otherLBA) ? thisLBA : otherLBA;
            long newLastLBA = (thisLastLBA < otherLastLBA) ? otherLastLBA : thisLastLBA;
            Block result = new Block(newLBA, (newLastLBA - newLBA) + 1);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Finds the first entry, other than one equal to block, that can merge with block, replaces
     * both with their union and then repeats with the union. The block should already be in the
     * list, because it is removed by equals and, when nothing merges, is added only to an empty
     * list.
     */
    public static void Merge(List<Block> list, Block block) {
        if (block == null) {
            throw new IllegalArgumentException("block");
        }
        if (list == null) {
            throw new IllegalArgumentException("arrayOfBlocks");
        }

        for (int i = 0; i < list.size(); i++) {
            Block blockFromArray = list.get(i);
            if (blockFromArray.equals(block))
                continue;
            if (!CanBlocksBeMerged(block, blockFromArray))
                continue;
            Block mergedBlock = Merge(block, blockFromArray);
            list.remove(block);
            list.remove(blockFromArray);
            // After two removals the list may be shorter than i, and ArrayList.add throws for an
            // index greater than size, so the union is appended instead.
            if (i > list.size()) {
                list.add(mergedBlock);
            } else
            {
                list.add(i, mergedBlock);
            }
            // The merged block may now reach a neighbour that neither part reached
            Merge(list, mergedBlock);
            return;
        }
        if (list.isEmpty()) {
            list.add(block);
        }
    }

    /**
     * Adds each input block and coalesces it at once, so runs given out of order still join.
     * [(0;2), (5;1), (2;3)] ends as [(0;6)]: (2;3) first joins (0;2) into (0;5), which then
     * touches (5;1).
     */
    public static ArrayList<Block> CreateMergedCopy(ArrayList<Block> arrayOfBlocks) {
        if (arrayOfBlocks == null) {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        ArrayList<Block> result = new ArrayList<Block>(arrayOfBlocks.size());
        for (Block newBlock : arrayOfBlocks) {
            result.add(newBlock);
            Merge(result, newBlock);
        }

        return result;
    }

    /**
     * Only the list is new; it holds the same Block instances, so IncreaseLBCount on an element
     * shows through both lists.
     */
    public static ArrayList<Block> CreateDeepCopy(ArrayList<Block> arrayOfBlocks) {
        if (arrayOfBlocks == null) {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        Object[] contents = arrayOfBlocks.toArray();

        ArrayList<Block> result = new ArrayList<Block>(contents.length);
        for (Object newObj : contents) {
            Block newBlock = (Block) newObj;
            result.add(newBlock);
        }

        return result;
    }

    /**
     * The overlap runs from the larger start to the smaller inclusive end, or the result is null
     * when there is no overlap. (10;5) and (12;6) give 12 to 14, which is (12;3).
     */
    public static Block Intersect(Block thisBlock, Block otherBlock) {
        if (thisBlock == null) {
            throw new IllegalArgumentException("thisBlock");
        }
        if (otherBlock == null) {
            throw new IllegalArgumentException("otherBlock");
        }

        if (thisBlock.Intersects(otherBlock)) {
            long thisLBA = thisBlock.LBA();
            long otherLBA = otherBlock.LBA();
            long thisLastLBA = thisBlock.LastLBA();
            long otherLastLBA = otherBlock.LastLBA();
            long newLBA = Math.max(thisLBA, otherLBA);
            long newLastLBA = Math.min(thisLastLBA, otherLastLBA);
            return new Block(newLBA, (newLastLBA - newLBA) + 1);
        } else {
            return null;
        }

    }

    /**
     * Returns the parts of the two runs' combined span that lie outside their overlap, at most one
     * before it and one after it. Runs that do not overlap give an empty list. (10;5) and (12;6)
     * give (10;2) and (15;3).
     */
    public static ArrayList<Block> NotIntersect(Block current, Block other) {
        if (current == null) {
            throw new IllegalArgumentException("thisBlock");
        }
        if (other == null) {
            throw new IllegalArgumentException("otherBlock");
        }

        ArrayList<Block> result = new ArrayList<Block>();

        Block intersection = Block.Intersect(current, other);
        if (intersection == null) {
            return result;
        }
        long firstLBA = Math.min(current.LBA(), other.LBA());
        long lastLBA = Math.max(current.LastLBA(), other.LastLBA());

        if (firstLBA < intersection.LBA()) {
            result.add(new Block(firstLBA, intersection.LBA() - firstLBA));
        }
        if (lastLBA > intersection.LastLBA()) {
            result.add(new Block(intersection.NextAfterLastLBA(), lastLBA - intersection.LastLBA()));
        }
        return result;
    }

    /**
     * Returns the part of other that lies outside current. When they are disjoint, this is a copy
     * of other. When other spans all of current, it is the pieces on either side of current. When
     * current starts first and ends first, it is the piece after the overlap; when other does, it
     * is the piece before. With current (10;5) and other (12;6), the overlap ends at 14, which
     * gives (15;3).
     */
    public static ArrayList<Block> ExcludeIntersection(Block current, Block other) {
        ArrayList<Block> result = new ArrayList<Block>();

        if (!current.Intersects(other)) {
            result.add(new Block(other.LBA(), other.Count()));
            return result;
        }
        if (other.LBA() <= current.LBA() && current.LastLBA() <= other.LastLBA()) {
            return NotIntersect(current, other);
        } else if (current.LBA() <= other.LBA() && current.LastLBA() < other.LastLBA()) {
            Block intersection = Block.Intersect(current, other);
            result.add(
                    new Block(intersection.NextAfterLastLBA(), other.LastLBA() - intersection.LastLBA()));
        } else if (other.LBA() <= current.LBA() && other.LastLBA() < current.LastLBA()) {
            Block intersection = Block.Intersect(current, other);
            result.add(new Block(other.LBA(), intersection.LBA() - other.LBA()));
        }

        return result;
    }

    /**
     * Replaces the first entry that overlaps block with their overlap, or appends block unchanged
     * when no entry overlaps, and returns what was added. A zero-count block inside an entry gives
     * a zero-count overlap: (12;0) with (10;5) yields start 12 and last 11, so their union (10;5)
     * is put back instead.
     */
    public static Block IntersectAdd(ArrayList<Block> arrayOfBlocks, Block block) {
        if (arrayOfBlocks == null) {
            throw new IllegalArgumentException("arrayOfBlocks");
        }
        if (block == null) {
            throw new IllegalArgumentException("block");
        }

        Block blockToIntersectWith = null;

        for (Block blockFromArray : arrayOfBlocks) {
            if (blockFromArray.Intersects(block)) {
                blockToIntersectWith = blockFromArray;
                break;
            }
        }

        Block newBlock = block;
        if (blockToIntersectWith != null) {
            arrayOfBlocks.remove(blockToIntersectWith);
            newBlock = Block.Intersect(blockToIntersectWith, block);
            if (newBlock.Count() == 0) {
                newBlock = Block.Merge(blockToIntersectWith, block);
            }
        }

        arrayOfBlocks.add(newBlock);
        return newBlock;
    }

    public static void RemoveBlocksWithMoreThanOneSector(ArrayList<Block> array) {
        if (array == null) {
            throw new IllegalArgumentException("array");
        }
        // Walking backwards stops each removal from shifting entries not yet visited; runs of zero
        // or one sector stay.
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).Count() > 1) {
                array.remove(i);
            }
        }

    }

    /**
     * Keeps only runs of at most one sector and coalesces them, so [(3;1), (4;1), (10;4)] becomes
     * [(3;2)]; the input list is left unchanged.
     */
    public static ArrayList<Block> CreateMergedCopyWithoutLongBlocks(ArrayList<Block> arrayList) {
        if (arrayList == null) {
            throw new IllegalArgumentException("arrayList");
        }

        ArrayList<Block> sourceCopy = CreateDeepCopy(arrayList);
        RemoveBlocksWithMoreThanOneSector(sourceCopy);
        ArrayList<Block> result = CreateMergedCopy(sourceCopy);

        return result;
    }

    /**
     * Expects entries sorted by LBA and returns the index at which block was inserted, or -1
     * without inserting when an entry met during the scan includes block. With [(0;2), (10;2)],
     * (5;1) goes in at index 1 and (1;1) returns -1.
     */
    public static int InsertInSortedList(ArrayList<Block> sortedBlocks, Block block) {
        if (sortedBlocks == null) {
            throw new IllegalArgumentException("sortedBlocks");
        }

        if (sortedBlocks.isEmpty()) {
            sortedBlocks.add(block);
            return 0;
        }

        for (int i = 0; i < sortedBlocks.size(); i++) {
            Block curBlock = sortedBlocks.get(i);

            if (curBlock.Includes(block)) {
                break;
            }

            if (curBlock.LBA() >= block.LBA()) {
                sortedBlocks.add(i, block);
                return i;
            }

            if (i >= sortedBlocks.size() - 1) {
                sortedBlocks.add(block);
                return sortedBlocks.size() - 1;
            }

            Block nextBlock = sortedBlocks.get(i + 1);
            if (nextBlock.LBA() > block.LBA()) {
                sortedBlocks.add(i + 1, block);
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Merges each index with its neighbours, so [(0;2), (2;2), (4;1)] collapses to [(0;5)] while
     * index 0 is handled.
     */
    public static void MergeSortedBlocks(ArrayList<Block> sortedBlocks) {
        for (int i = 0; i < sortedBlocks.size(); i++) {
            MergeBlockInCollection(sortedBlocks, i);
        }
    }

    /**
     * Tries the previous entry first and then the next one. Each successful merge writes the union
     * in place, removes the absorbed entry and recurses at the union's index so it can absorb
     * further neighbours. Only adjacent entries are tried, so touching runs meet only in a list
     * sorted by LBA.
     */
    public static boolean MergeBlockInCollection(ArrayList<Block> sortedBlocks, int index) {
        if (sortedBlocks == null) {
            throw new IllegalArgumentException("sortedBlocks");
        }

        Block block = sortedBlocks.get(index);
        Block prevBlock = (index > 0) ? sortedBlocks.get(index - 1) : null;

        if (prevBlock != null) {
            Block mergedBlock = Block.Merge(prevBlock, block);

            if (mergedBlock != null) {
                sortedBlocks.set(index - 1, mergedBlock);
                sortedBlocks.remove(index);

                return MergeBlockInCollection(sortedBlocks, index - 1);
            }
        }

        Block nextBlock = (index < sortedBlocks.size() - 1) ? sortedBlocks.get(index + 1) : null;

        if (nextBlock != null) {
            Block mergedBlock = Block.Merge(block, nextBlock);

            if (mergedBlock != null) {
                sortedBlocks.set(index, mergedBlock);
                sortedBlocks.remove(index + 1);

                return MergeBlockInCollection(sortedBlocks, index);
            }
        }

        return false;
    }

}
