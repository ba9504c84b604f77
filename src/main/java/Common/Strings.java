/*
 * Looks up text by key in one static, process-wide map. Add pairs keys[i] with values[i] up to the
 * length of the shorter array, with later values replacing earlier ones. Get returns an empty
 * string for an unknown key.
 */
package Common;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.util.HashMap;

public class Strings {

    private static final HashMap<String, String> __Strings = new HashMap<>();

    public static void Add(String[] keys, String[] values) {
        checkNotNull(values);
        checkNotNull(keys);
        for (int i = 0; i < keys.length && i < values.length; ++i) {
            __Strings.put(keys[i], values[i]);
        }
    }

    public static String Get(String key) {
        checkArgument(key != null && !key.isEmpty());

        String result = __Strings.get(key);
        return result == null ? "" : result;
    }
}
