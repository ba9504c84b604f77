package Common.Buffers;

/**
 * An owner that allocates copy buffers by itself.
 */
public interface CopyBufferAllocatable
{
    /**
     * @return Port number whose native buffers are used, or a negative number for common buffers
     */
    int NativePortNumber();
}
