/*
 * Mode bits for native compile; HorizonLarge is 1<<24, HorizonMedium 1<<25, HorizonSmall 1<<26.
 */
package Common.Regex;

public class HyperscanMode {
    public static final int Block = 1;
    public static final int Stream = 2;
    public static final int Vectored = 4;

    public static final int HorizonLarge = 0x04 << 22;

    public static final int HorizonMedium = 0x02 << 24;

    public static final int HorizonSmall = 0x01 << 26;
}
