/*
 * Maps the integer status codes returned by native compile and scan calls to named constants, each
 * carrying a fixed explanatory message. ToEnum turns a raw code back into a constant.
 * HyperscanException formats its message from ToInt and Message.
 */
package Common.Regex;

public enum HsResult {
    HS_SUCCESS(0, "The engine completed normally."),
    HS_INVALID(-1, "A parameter passed to this function was invalid."),
    HS_NOMEM(-2, "A memory allocation failed."),
    HS_SCAN_TERMINATED(-3, "The engine was terminated by callback.\n\nThis return value indicates that the target buffer was partially scanned,\nbut that the callback function requested that scanning cease after a match\nwas located."),
    HS_COMIPLER_ERROR(-4, "The pattern compiler failed."),
    HS_DB_VERSION_ERROR(-5, "The given database was built for a different version of Hyperscan."),
    HS_DB_PLATFORM_ERROR(-6, "The given database was built for a different platform (i.e., CPU type)."),
    HS_DB_MODE_ERROR(-7, "The given database was built for a different mode of operation. This error\nis returned when streaming calls are used with a block or vectored database\nand vice versa."),
    HS_BAD_ALIGN(-8, "A parameter passed to this function was not correctly aligned."),
    HS_BAD_ALLOC(-9, "The memory allocator did not correctly return memory suitably aligned for the\nlargest representable data type on this platform.");

    // <summary>
    // Integer scan result value.
    // </summary>
    private final int __Value;

    // <summary>
    // Text message for scan result value.
    // </summary>
    private final String __Message;

    HsResult(int value, String message) {
        this.__Value = value;
        this.__Message = message;
    }

    // <summary>
    // Returns an integer scan result.
    // </summary>
    public int ToInt() {
        return __Value;
    }

    // <summary>
    // Returns text message for scan result value.
    // </summary>
    public String Message() {
        return __Message;
    }

    /**
     * Searches values() in order and compares each int code with the long argument after widening.
     * For example, -3 yields HS_SCAN_TERMINATED.
     */
    public static HsResult ToEnum(long value) {
        for (HsResult val :  HsResult.values())
            if (val.ToInt() == value) return val;

        // Any code not listed, such as -10 or 1, yields null rather than an exception.
        return null;
    }
}
