package Common.Enums;

/**
 * Filling disk block with.
 */
public enum FillType
{
    /** Block filled with given pattern. */
    Pattern,
    /** Block filled with it LBA number. */
    LBANumber,
    /** Security erase method (not applicable for file devices!). */
    SecurityErase,
    /** NIST Special Publication 800-88. */
    NIST,
    /** Standard DoD 5220-22.M */
    DoD,
    /** Standard GOST R 55662 */
    Gost,
    /** Fill block with random data */
    Random
}
