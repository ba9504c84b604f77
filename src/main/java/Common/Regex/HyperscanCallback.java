package Common.Regex;

public interface HyperscanCallback {
    // <summary>
    // The callback called when match occured during HyperScan operation.
    // </summary>
    // <param name="from"> The start offset of the matching substring. It can be equal to HyperscanRegex.PAST_HORIZON if not SOM. </param>
    // <param name="to">The end offset of the matching substring, exclusive. </param>
    // <returns> True to stop scanning after this match. </returns>
    boolean OnMatch(long from, long to);
}
