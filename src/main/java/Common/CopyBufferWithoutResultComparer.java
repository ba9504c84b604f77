/*
 * Compares pairs in which only the first buffer carries a disk result; the second buffer's result
 * is never checked.
 */
package Common;

import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

public class CopyBufferWithoutResultComparer extends CopyBufferComparer {
    @Override
    public BlockComparisonResult Compare(CopyBuffer copyBufferA, CopyBuffer copyBufferWithoutResult, Block block, int sectorSize) {
        if (copyBufferA == null) {
            throw new IllegalArgumentException("copyBufferA");
        }
        if (copyBufferWithoutResult == null) {
            throw new IllegalArgumentException("copyBufferB");
        }

        // When A's result is Ok, the parent compares the two buffers sector by sector; otherwise
        // the whole block is reported as one error.
        if (copyBufferA.Result() != null && copyBufferA.Result().DiskResult() == DiskResult.Ok) {
            BlockComparisonResult result = CompareByteBuffers(block, copyBufferA, copyBufferWithoutResult, sectorSize);
            return result;
        }

        // If there's no result or operation is not Ok
        BlockComparisonResult result = new BlockComparisonResult(block);
        result.AddError(block);
        return result;
    }
}
