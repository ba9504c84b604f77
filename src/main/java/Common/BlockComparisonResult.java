/*
 * Records which parts of a compared block did not match, as a list of runs that is empty when the
 * comparison passed. Merge folds another result's runs into this list under a lock on the list,
 * joining runs that overlap or touch. AddError feeds a single run through the same path, and
 * DifferenceCount totals the sectors of all runs.
 */
package Common;

import java.util.ArrayList;

public final class BlockComparisonResult {

    private final ArrayList<Block> __UnmatchedBlocks; // not nullable
    private final Block __BlockCompared;

    public BlockComparisonResult(Block blockCompared, ArrayList<Block> unmatchedBlocks) {

        if (blockCompared == null) {
            throw new IllegalArgumentException("blockCompared");
        }
        if (unmatchedBlocks == null) {
            throw new IllegalArgumentException("unmatchedBlocks");
        }

        this.__BlockCompared = blockCompared;
        this.__UnmatchedBlocks = unmatchedBlocks;
    }

    public BlockComparisonResult(Block blockCompared) {
        this.__BlockCompared = blockCompared;
        this.__UnmatchedBlocks = new ArrayList<>();
    }

    public boolean IsOK() {
        return this.__UnmatchedBlocks.isEmpty();
    }

    public void Merge(BlockComparisonResult comparisonResult) {
        if (comparisonResult == null)
            throw new IllegalArgumentException("comparisonResult");

        synchronized (__UnmatchedBlocks) {

            // An empty list takes the other result's runs as they are, without coalescing them
            // among themselves.
            if (__UnmatchedBlocks.isEmpty()) {
                this.__UnmatchedBlocks.addAll(comparisonResult.__UnmatchedBlocks);
                return;
            }

            // Each incoming run absorbs every entry it can merge with before it is appended. With
            // [(0;2), (5;2)] and incoming (2;3), the run first becomes (0;5) and then (0;7), which
            // leaves [(0;7)].
            for (Block otherBlock : comparisonResult.__UnmatchedBlocks) {
                for (int i = 0; i < __UnmatchedBlocks.size(); i++) {
                    Block thisBlock = __UnmatchedBlocks.get(i);
                    Block mergedBlock = Block.Merge(thisBlock, otherBlock);
                    if (mergedBlock != null) {
                        this.__UnmatchedBlocks.remove(i);
                        otherBlock = mergedBlock;
                        // restart the scan from the first block after the loop increment
                        i = -1;
                    }
                }
                this.__UnmatchedBlocks.add(otherBlock);
            }
        }
    }

    /**
     * Gives the total of mismatched sectors, such as 3 for [(3;2), (9;1)].
     */
    public long DifferenceCount() {
        long result = 0;
        synchronized (__UnmatchedBlocks) {
            for (Block block : this.__UnmatchedBlocks) {
                result += block.Count();
            }
        }
        return result;
    }

    public void AddError(Block block) {
        ArrayList<Block> list = new ArrayList<>();
        list.add(block);
        BlockComparisonResult result = new BlockComparisonResult(block, list);
        this.Merge(result);
    }

    public Block BlockCompared() {
        return __BlockCompared;
    }

    public int IntervalCount() {
        return this.__UnmatchedBlocks.size();
    }

    public Block[] UnmatchedBlocks() {
        Block[] result = Helper.ConvertToArray(__UnmatchedBlocks, Block.class);
        return result;
    }

    /**
     * Returns the list itself, not a copy, so callers see and change this result's runs.
     */
    public ArrayList<Block> getUnmatchedBlocks() {
        return this.__UnmatchedBlocks;
    }

}
