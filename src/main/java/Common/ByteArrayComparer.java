/*
 * Compares two buffers sector by sector over the block's sector count and reports each run of
 * consecutive differing sectors as a Block in absolute LBAs. Both arrays must hold at least Count
 * times the standard sector size in bytes.
 */
package Common;

import java.util.ArrayList;

public class ByteArrayComparer extends BlockComparer {

    public BlockComparisonResult Compare(byte[] arrayA, byte[] arrayB,
            Block block) {
        if (arrayA == null) {
            throw new IllegalArgumentException("arrayA");
        }
        if (arrayB == null) {
            throw new IllegalArgumentException("arrayB");
        }

        ArrayList<Block> unmatchedBlocks = new ArrayList<>();

        int sectorSize = CommonConstants.STANDARD_SECTOR_SIZE;
        long lastIndex = block.Count() * sectorSize;
        // A value of -1 means no run of differing sectors is open.
        long firstWrongLBA = -1;

        for (int offset = 0; offset < lastIndex; offset += sectorSize) {
            boolean areEqualSectors = true;
            for (int i = offset; i < (offset + sectorSize); i++) {
                if (arrayA[i] != arrayB[i]) {
                    areEqualSectors = false;
                    break;
                }
            }

            if (areEqualSectors) {
                if (firstWrongLBA >= 0) {
                    // offset / sectorSize is this equal sector's index in the block, which makes
                    // the run's end exclusive. For block (100;4) with sectors 1 and 2 differing,
                    // the run opened at 101 closes at 103 as (101;2).
                    long lastLBA = block.LBA() + (offset / sectorSize);
                    unmatchedBlocks
                            .add(new Block(firstWrongLBA, lastLBA - firstWrongLBA));
                    firstWrongLBA = -1;
                }
            } else {
                if (firstWrongLBA < 0) {
                    firstWrongLBA = block.LBA() + (offset / sectorSize);
                }
            }
        }

        // A run still open at the end extends to the block's exclusive end.
        if (firstWrongLBA >= 0) {
            unmatchedBlocks.add(
                    new Block(firstWrongLBA, (block.LBA() + block.Count()) - firstWrongLBA));
        }

        BlockComparisonResult result =
                (unmatchedBlocks.size() > 0) ? new BlockComparisonResult(block, unmatchedBlocks)
                        : new BlockComparisonResult(block);

        return result;
    }
}
