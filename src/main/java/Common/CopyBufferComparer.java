package Common;

import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CopyBufferComparer extends BlockComparer {
    private boolean CompareTwoSectors(int counter, int sectorSize, ByteBuffer byteBufferA, ByteBuffer byteBufferB) {
        return Native.CompareByteBuffers(byteBufferA, byteBufferB, counter, counter, sectorSize);
    }

    private boolean CompareTwoSectors(ByteBuffer byteBufferA, int posA, ByteBuffer byteBufferB, int posB, int sectorSize) {
        return Native.CompareByteBuffers(byteBufferA, byteBufferB, posA, posB, sectorSize);
    }

    protected BlockComparisonResult CompareByteBuffers(Block block, CopyBuffer copyBufferA, CopyBuffer copyBufferB, int sectorSize) {
        final ArrayList<Block> wrongBlocks = new ArrayList<Block>();

        final long byteLength = block.Count() * sectorSize;

        final ByteBuffer byteBuffer1 = copyBufferA.Buffer();
        final ByteBuffer byteBuffer2 = copyBufferB.Buffer();
        if (byteBuffer1 != null) {
          byteBuffer1.position(0);
          byteBuffer2.position(0);
        }

        long wrongBlockBegin = -1;

        for (int counter = 0; counter < byteLength; counter += sectorSize) {
          boolean areEqualSectors = CompareTwoSectors(counter, sectorSize, byteBuffer1, byteBuffer2);
          if (areEqualSectors)
          {
            // bytes are equal. There are two reasonable variants:
            // 1. There was an error block before this one.
            // 2. There was not an error block before.

            if (wrongBlockBegin >= 0) {
              // There was an error block before this one.
              long end = block.LBA() + counter / sectorSize;
              wrongBlocks.add(new Block(wrongBlockBegin, end - wrongBlockBegin));
              wrongBlockBegin = -1;
            }
            // There was not an error block before.
            // do nothing, just continue
          }
          else
          {
            // bytes are not equal. There are two reasonable variants:
            // 1. There was an error block before this one.
            // 2. There was not an error block before.

            if (wrongBlockBegin < 0)
            {
              // There was not an error block before. Start new one.
              wrongBlockBegin = block.LBA() + counter / sectorSize;
            }
            // There was an error block before this one.
            // do nothing, just continue;
          }
        }

        // At the end of copy buffer there is error block, so finish it
        if (wrongBlockBegin >= 0) {
          wrongBlocks.add(new Block(wrongBlockBegin, block.LBA() + block.Count() - wrongBlockBegin));
        }

        BlockComparisonResult result = wrongBlocks.size() > 0 ?
          new BlockComparisonResult(block, wrongBlocks) :
          new BlockComparisonResult(block);

        return result;
    }

    public BlockComparisonResult Compare(CopyBuffer copyBufferA, CopyBuffer copyBufferB, Block block, int sectorSize) {
        if (copyBufferA == null) {
            throw new IllegalArgumentException("copyBufferA");
        }
        if (copyBufferB == null) {
            throw new IllegalArgumentException("copyBufferB");
        }

        if (copyBufferA.Result() != null &&
            copyBufferB.Result() != null &&
            copyBufferA.Result().DiskResult() == DiskResult.Ok &&
            copyBufferB.Result().DiskResult() == DiskResult.Ok) {
            BlockComparisonResult result = CompareByteBuffers(block, copyBufferA, copyBufferB, sectorSize);
            return result;
          }

        // If there's no result or operation is not Ok
        BlockComparisonResult result = new BlockComparisonResult(block);
        result.AddError(block);
        return result;
    }

    public BlockComparisonResult CompareBlockWithPattern(
      CopyBuffer copyBuffer,
      CopyBuffer patternBuffer,
      boolean isLBAPattern,
      Block block,
      int logicalSectorSize
      ) {
      if (copyBuffer == null) {
        throw new IllegalArgumentException("copyBuffer");
      }
      if (patternBuffer == null) {
        throw new IllegalArgumentException("patternBuffer");
      }

      if (copyBuffer.Result() != null && copyBuffer.Result().DiskResult() == DiskResult.Ok) {
        ArrayList<Block> wrongBlocks = new ArrayList<Block>();

        ByteBuffer sourceByteBuffer = copyBuffer.Buffer();
        ByteBuffer patternByteBuffer = patternBuffer.Buffer();

        if (sourceByteBuffer == null) {
          throw new IllegalArgumentException("sourceByteBuffer == null");
        }
        if (patternByteBuffer == null) {
          throw new IllegalArgumentException("patternByteBuffer == null");
        }

        sourceByteBuffer.position(0);
        patternByteBuffer.position(0);

        long wrongBlockBegin = -1;

        for (int counter = 0; counter < block.Count(); counter++) {
          long currentLBA = block.LBA() + counter;

          if (isLBAPattern) {
            Helper.FillByteBufferWithLBANumber(patternByteBuffer, currentLBA, 1, logicalSectorSize);
          }

          boolean areEqualSectors = CompareTwoSectors(sourceByteBuffer, counter * logicalSectorSize, patternByteBuffer, 0, logicalSectorSize);
          if (areEqualSectors) {
            // bytes are equal. There are two reasonable variants:
            // 1. There was an error block before this one.
            // 2. There was not an error block before.

            if (wrongBlockBegin >= 0) {
              // There was an error block before this one.
              wrongBlocks.add(new Block(wrongBlockBegin, currentLBA - wrongBlockBegin));
              wrongBlockBegin = -1;
            }
            // There was not an error block before.
            // do nothing, just continue
          } else {
            // bytes are not equal. There are two reasonable variants:
            // 1. There was an error block before this one.
            // 2. There was not an error block before.

            if (wrongBlockBegin < 0) {
              // There was not an error block before. Start new one.
              wrongBlockBegin = currentLBA;
            }
            // There was an error block before this one.
            // do nothing, just continue;
          }
        }

        // At the end of copy buffer there is error block, so finish it
        if (wrongBlockBegin >= 0) {
          wrongBlocks.add(new Block(wrongBlockBegin, block.LBA() + block.Count() - wrongBlockBegin));
        }

        BlockComparisonResult result = wrongBlocks.size() > 0 ?
          new BlockComparisonResult(block, wrongBlocks) :
          new BlockComparisonResult(block);

        return result;
      }

      // If there's no result or operation is not Ok
      BlockComparisonResult result = new BlockComparisonResult(block);
      result.AddError(block);
      return result;
    }
}
