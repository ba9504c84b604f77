package Common.Buffers;

/**
 * State of a pooled copy buffer.
 */
public enum CopyBufferState
{
    Free,
    Allocated
}
