package Common.Regex;

public class HyperscanException extends Exception {
    private HsResult __Result;
    private HyperscanCompileError __Error;

    public HyperscanException(String message) {
        super(message);
    }

    // <summary>
    // Result returned by last Native HyperScan call.
    // </summary>
    public HsResult Result() {
        return __Result;
    }

    // <summary>
    // Last compile error. Valid only if Result is HS_COMIPLER_ERROR.
    // </summary>
    public HyperscanCompileError Error() {
	return __Error;
    }
    public HyperscanException(HsResult result) {
        super(String.format("Result %d: %s\n", result.ToInt(), result.Message()));
	__Result = result;
    }

    public HyperscanException(HyperscanCompileError error, HsResult result) {
        super(String.format("Result %d: %s\nError in expression %d: %s\n", result.ToInt(), result.Message(), error.ExpressionNumber(), error.Message()));
        __Error = error;
	__Result = result;
    }
}
