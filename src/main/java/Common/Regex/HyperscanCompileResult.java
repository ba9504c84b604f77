package Common.Regex;

public class HyperscanCompileResult {
    private final HyperscanCompileError __Error;
    private final long __Db;
    private final int __Result;

    public HyperscanCompileResult(int result, HyperscanCompileError error, long db) {
        __Result = result;
	__Error = error;
	__Db = db;
    }

    // <summary>
    // The error due to compile.
    // </summary>
    public HyperscanCompileError Error() {
	return __Error;
    }

    public long Db() {
	return __Db;
    }

    // <summary>
    // Result of Native HyperScan call.
    // </summary>
    public int Result() {
        return __Result;
    }
}
