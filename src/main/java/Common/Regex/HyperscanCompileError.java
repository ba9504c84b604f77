package Common.Regex;

public class HyperscanCompileError  {
    private final String __Message;
    private final int __ExpressionNumber;
    public HyperscanCompileError(String message, int expression) {
        __Message = message.replaceAll("; use HS_FLAG_ALLOWEMPTY.*$", ".");
        __ExpressionNumber = expression;
    }
    public String Message() {
        return __Message;
    }
    // <summary>
    // The number of the expression
    // that caused the error.
    // </summary>
    public int ExpressionNumber() {
        return __ExpressionNumber;
    }
}
