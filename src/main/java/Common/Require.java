/*
 * Argument checks that throw IllegalArgumentException when they fail, substituting a default
 * message when the given one is null.
 */
package Common;

/**
 * Utilities that validate ranges of values checks requirements, assume,
 * similar.
 */
public class Require {
	public static void NotNull(Object obj) {
		NotNull(obj, null);
	}

	public static void NotNull(Object obj, String msg) {
		if (msg == null) {
			msg = "Should not be null!";
		}
		if (obj == null) {
			throw new IllegalArgumentException(msg);
		}
	}

	public static void Require(boolean condition) {
		Require(condition, null);
	}

	public static void Require(boolean bool, String msg) {
		if (msg == null) {
			msg = "Requirement is not met!";
		}
		if (!bool) {
			throw new IllegalArgumentException(msg);
		}
	}
}
