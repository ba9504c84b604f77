/*
 * Runs a set of patterns, each with its own match callback, over data fed in pieces to one native
 * streaming scan. Create validates the arrays, and the constructor rejects over-long patterns and
 * large quantifiers. Compile builds the native database, scratch space, a context that points back
 * to this object, and an open stream. Feed compiles on first use and scans each buffer, and native
 * code reports each match through the private HyperscanCallback. A Feed with isLast, or close,
 * shuts the stream, after which every public operation except close throws. close also frees the
 * native memory once compiled.
 */
package Common.Regex;

import Common.AtolaLogger;
import Common.Native;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HyperscanRegex implements AutoCloseable {
    /**
     * All bits set, which is -1 as a Java long, so compare it with == and not with ordering.
     */
    public static final long PAST_HORIZON =0xffffffffffffffffL;
    public static final int MAX_MATCH_LENGTH = 1 << 16;
    public static final int MAX_PATTERN_LENGTH = 16000;
    public static final int MAX_QUANTIFIER = 1000;

    /**
     * Native handles that stay 0 until Compile fills them; Compile treats 0 from an allocation as
     * failure.
     */
    private long __Db;
    private long __Stream;
    private long __Scratch;
    private long __HsCtx;

    /**
     * Indexed by pattern position; the native index passed to HyperscanCallback selects the entry.
     */
    private final HyperscanCallback[] __Callbacks;

    private final String[] __Patterns;
    private final HyperscanExpressionExtensions[] __Extensions;
    private final int[] __Flags;

    /**
     * __IsClosed becomes true once the stream is closed and never resets; __IsCompiled guards
     * which native resources close frees.
     */
    private boolean __IsCompiled = false;
    private boolean __IsClosed = false;

    /**
     * The arrays are stored as given, not copied, so later changes by the caller show through.
     * Both checks throw HS_COMIPLER_ERROR carrying the offending pattern index.
     */
    private HyperscanRegex(String[] patterns, // array of patterns to match.
                           HyperscanCallback[] callbacks,
                           HyperscanExpressionExtensions[] extensions,
			   int[] flags) throws HyperscanException {
        this.__Patterns = patterns;
	this.__Extensions = extensions;
	this.__Flags = flags;
        this.__Callbacks = callbacks;
	CheckPatternLengths();
	CheckQuantifiers();
    }

    /**
     * Finds {n} and {n,m}: "a{5,2000}" fails since 1995 > 1000, "a{1001}" fails, and "a{0,1000}"
     * passes. "{5,}" does not match the regex, so it is not checked. Digits too long for int are
     * skipped via the ignored NumberFormatException.
     */
    private void CheckQuantifiers() throws HyperscanException {
        for (int i = 0; i < __Patterns.length; i++) {
            Matcher m = Pattern.compile("\\{(\\d+)(?:,(\\d+))?\\}").matcher(__Patterns[i]);
            while (m.find()) {
                try {
                    int quanitifierLow = Integer.parseInt(m.group(1));
                    if (m.group(2) != null) {
                        int quanitifierHigh = Integer.parseInt(m.group(2));
                        if (quanitifierHigh - quanitifierLow > MAX_QUANTIFIER) {
                            throw new HyperscanException(new HyperscanCompileError("Too large quantifier.", i),
                                    HsResult.HS_COMIPLER_ERROR);
                        }
                    } else {
                        if (quanitifierLow > MAX_QUANTIFIER) {
                            throw new HyperscanException(new HyperscanCompileError("Too large quantifier.", i),
                                    HsResult.HS_COMIPLER_ERROR);
                        }
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    /**
     * Counts Java chars, so a pattern of 16001 chars is rejected.
     */
    private void CheckPatternLengths() throws HyperscanException {
	for (int i = 0; i < __Patterns.length; i++)
	    if (__Patterns[i].length() > MAX_PATTERN_LENGTH)
		throw new HyperscanException(new HyperscanCompileError("Too large pattern.", i), HsResult.HS_COMIPLER_ERROR);
    }

    // <summary>
    // Number of expressions added.
    // </summary>
    public int Count() {
	return __Patterns.length;
    }

    /**
     * The list is a read-only view backed by the internal array.
     */
    public List<String> Patterns() {
        return Collections.unmodifiableList(Arrays.asList(__Patterns));
    }

    public List<HyperscanExpressionExtensions> Extensions() {
	return Collections.unmodifiableList(Arrays.asList(__Extensions));
    }

    public int Flag(int i) {
	return __Flags[i];
    }

    /**
     * Tests the StartOfMatch bit (256); flags 257, which is Caseless plus StartOfMatch, gives
     * true.
     */
    public boolean UsesSOM(int i) {
        return (__Flags[i] & HyperscanRegexFlags.StartOfMatch) == HyperscanRegexFlags.StartOfMatch;
    }

    /**
     * Null flags become all zeros, and extensions may be null; any non-null array must match
     * patterns in length.
     */
    public static HyperscanRegex Create(String[] patterns, // array of patterns to match.
                                  HyperscanCallback[] callbacks,
                                  HyperscanExpressionExtensions[] extensions,
				  int[] flags) throws HyperscanException {
        if (patterns == null) throw new IllegalArgumentException("patterns");
        if (callbacks == null) throw new IllegalArgumentException("callbacks");
        if (patterns.length != callbacks.length)
            throw new IllegalArgumentException("Different array sizes");
        for (String p : patterns)
	    if (p == null) throw new IllegalArgumentException("patterns");

        for (HyperscanCallback c : callbacks)
	    if (c == null) throw new IllegalArgumentException("callbacks");

        if (flags == null) flags = new int[patterns.length];
	else if (flags.length != patterns.length)
            throw new IllegalArgumentException("Different array sizes");

	if (extensions != null && extensions.length != patterns.length)
            throw new IllegalArgumentException("Different array sizes");

        return new HyperscanRegex(patterns, callbacks, extensions, flags);
    }

    public static HyperscanRegex Create(String pattern, HyperscanCallback callback, HyperscanExpressionExtensions ext, int flags) throws HyperscanException {
        if (pattern == null) throw new IllegalArgumentException("pattern");
        if (callback == null) throw new IllegalArgumentException("callback");

        return Create(new String[] { pattern },
		      new HyperscanCallback[] { callback },
		      ext == null ? null : new HyperscanExpressionExtensions[] { ext },
		      new int[] { flags});
    }

    // Invoked from native code on each match; non-zero asks the engine to stop.
    private int HyperscanCallback(int index, long from, long to) {
        // After closing, matches are swallowed and scanning continues; otherwise a true from
        // OnMatch returns 1, which stops the native scan.
        return !__IsClosed && __Callbacks[index].OnMatch(from, to) ? 1 : 0;
    }

    /**
     * Quantifiers are rechecked here. With flags {0, 256}, the mode becomes Stream | HorizonSmall,
     * since one start-of-match pattern applies the small horizon to the whole database.
     */
    public void Compile() throws HyperscanException {
	if (__IsClosed) throw new HyperscanException("This object is closed.");
	CheckQuantifiers();
        boolean anyUseSom = false;
        for (int i = 0; i < __Flags.length; i++) {
            if (UsesSOM(i)) {
                anyUseSom = true;
                break;
            }
        }
	HyperscanCompileResult res = Native.HyperscanCompile(__Patterns, __Extensions, __Flags,
                HyperscanMode.Stream | (anyUseSom ? HyperscanMode.HorizonSmall : 0));
	// A nonzero status carries the native compile error and its expression index.
	if (res.Result() != 0) {
      	    throw new HyperscanException(res.Error(), HsResult.ToEnum(res.Result())); 
	}

	__Db = res.Db();

	if (__IsClosed)
	    throw new HyperscanException("This object is closed.");

	// Scratch needs the database, and the context holds this object so native callbacks can reach
	// HyperscanCallback.
	__Scratch = Native.HyperscanAllocScratch(__Db);
	__HsCtx = Native.HyperscanAllocCtx(this);
	__Stream = Native.HyperscanOpenStream(__Db);
	if (__Scratch == 0 || __HsCtx == 0 || __Stream == 0) {
	    throw new HyperscanException("Regex initialization error.");
	}

	// Set only after every allocation succeeded, so close frees only fully built state.
	__IsCompiled = true;
    }

    public ByteBuffer Serialize(HyperscanRegex compiledRegex) throws HyperscanException {
	if (__IsClosed) throw new HyperscanException("This object is closed.");
	if (compiledRegex == null) throw new IllegalArgumentException("compiledRegex");

	throw new Error();
    }

    public static HyperscanRegex Deserialize(ByteBuffer data) {
	if (data == null) throw new IllegalArgumentException("data");

	throw new Error();
    }

    /**
     * Successive calls continue one stream, so a match can span buffers.
     */
    public void Feed(ByteBuffer data, boolean isLast) throws HyperscanException {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }
        if (__IsClosed) throw new HyperscanException("This object is closed.");
	if (!__IsCompiled) Compile();
        HsResult result = HsResult.ToEnum(Native.HyperscanScanStream(__Stream, __Scratch, __HsCtx, data));
	if (result != HsResult.HS_SUCCESS) {
	    // A callback returning true ends the scan; this surfaces as HyperscanTerminatedException
	    // with a null message.
	    if (result == HsResult.HS_SCAN_TERMINATED)
		throw new HyperscanTerminatedException(null);

	    throw new HyperscanException(result);
	}

        if (isLast) {
            // Closing the stream can still report matches that complete only at end of data, so
            // callbacks may fire here.
            HsResult result2 = HsResult.ToEnum(Native.HyperscanCloseStream(__Stream, __Scratch, __HsCtx));
            // Set even if closing failed, so the stream is never fed again.
            __IsClosed = true;
	    if (result2 != HsResult.HS_SUCCESS) {
	        if (result2 == HsResult.HS_SCAN_TERMINATED)
		    throw new HyperscanTerminatedException(null);

	        throw new HyperscanException(result2);
            }
        }
    }

    /**
     * Restarts the open stream at offset zero; it is not allowed after the stream was closed.
     */
    public void Reset() throws HyperscanException {
        if (__IsClosed) throw new HyperscanException("This object is closed.");
	if (!__IsCompiled) Compile();
        HsResult result = HsResult.ToEnum(Native.HyperscanResetStream(__Stream, __Scratch, __HsCtx));
	if (result != HsResult.HS_SUCCESS) {
	    if (result == HsResult.HS_SCAN_TERMINATED)
		throw new HyperscanTerminatedException(null);

	    throw new HyperscanException(result);
	}
    }

    @Override
    public void close() {
	// Closes a stream still open and logs failures instead of throwing; a terminated result is
	// logged twice, once as each exception type.
	if (__IsCompiled && !__IsClosed) {
            HsResult res = HsResult.ToEnum(Native.HyperscanCloseStream(__Stream, __Scratch, __HsCtx));
            __IsClosed = true;
	    if (res != HsResult.HS_SUCCESS) {
	        if (res == HsResult.HS_SCAN_TERMINATED)
		    AtolaLogger.WriteError(new HyperscanTerminatedException(null));

	        AtolaLogger.WriteError(new HyperscanException(res));
            }
	}
	// A stream already closed by the last Feed still leaves these to free
	if (__IsCompiled) {
	    Native.HyperscanFreeScratch(__Scratch);
	    Native.HyperscanFreeCtx(__HsCtx);
	    Native.HyperscanFreeDb(__Db);
	    // Clearing the flag makes a second close a no-op.
	    __IsCompiled = false;
	}
    }
}
