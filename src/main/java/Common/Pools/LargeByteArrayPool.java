/*
 * Get allocates a fresh zero-filled byte array of the requested capacity on every call.
 */
package Common.Pools;

public class LargeByteArrayPool
{
    public static byte[] Get(int capacity)
    {
        return new byte[capacity];
    }
}
