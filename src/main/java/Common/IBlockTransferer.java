/*
 * Declares one operation that moves a block from a transfer source through a copy buffer.
 */
package Common;

import Common.Buffers.CopyBuffer;

public interface IBlockTransferer {
	void Transfer(TransferSource source, CopyBuffer buffer, Block block);
}
