package Common;

/**
 * Common base of the comparers that find unmatched blocks.
 */
public abstract class BlockComparer {
}
