package Common.Regex;

import java.util.Arrays;

public class HyperscanExpressionExtensions {
    private final Long __MinOffset;
    private final Long __MaxOffset;
    private final Long __MinLength;

    public HyperscanExpressionExtensions(Long minOffset, Long maxOffset,
                                         Long minLength) {
        this.__MinOffset = minOffset;
        this.__MaxOffset = maxOffset;
        this.__MinLength = minLength;
    }

    private static final HyperscanExpressionExtensions __Empty = new HyperscanExpressionExtensions(null, null, null);
    public static HyperscanExpressionExtensions Empty() {
        return __Empty;
    }

    public static HyperscanExpressionExtensions[] Empty(int count) {
        HyperscanExpressionExtensions[] arr = new HyperscanExpressionExtensions[count];
        Arrays.fill(arr, __Empty);
        return arr;
    }

    // <summary>
    // The minimum end offset in the data stream at which this expression should match successfully.
    // </summary>
    public long MinOffset() {
        return __MinOffset == null ? 0 : __MinOffset;
    }
    // <summary>
    // The maximum end offset in the data stream at which this expression should match successfully.
    // </summary>
    public long MaxOffset() {
        return __MaxOffset == null ? 0 : __MaxOffset;
    }
    // <summary>
    // The minimum match length (from start to end) required to successfully match this expression.
    // </summary>
    public long MinLength() {
        return __MinLength == null ? 0 : __MinLength;
    }

    // <summary>
    // Bit set of the extension fields that are present: 1 min offset, 2 max offset, 4 min length.
    // </summary>
    public long Flags() {
        return (__MinOffset == null ? 0 : 1) |
            (__MaxOffset == null ? 0 : 2) |
            (__MinLength == null ? 0 : 4);
    }
}
