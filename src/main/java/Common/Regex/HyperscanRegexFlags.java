package Common.Regex;

public class HyperscanRegexFlags {
    // <summary>
    // Set case-insensitive matching.
    // </summary>
    public static final int Caseless = 1;

    // <summary>
    // Matching a `.` will not exclude newlines.
    // </summary>
    public static final int Dotall = 2;

    // <summary>
    // Set multi-line anchoring.
    // </summary>
    public static final int Multiline = 4;

    // <summary>
    // Set single-match only mode.
    // </summary>
    public static final int Singlematch = 8;

    // <summary>
    // Allow expressions that can match against empty buffers.
    // </summary>
    public static final int Allowempty = 16;

    // <summary>
    // Enable UTF-8 mode for this expression.
    // </summary>
    public static final int Utf8 = 32;

    // <summary>
    // Enable Unicode property support for this expression.
    // </summary>
    public static final int Ucp = 64;

    // <summary>
    // Enable prefiltering mode for this expression.
    // </summary>
    public static final int Prefilter = 128;

    // <summary>
    // Enable leftmost start of match reporting.
    // </summary>
    public static final int StartOfMatch = 256;
}
