/*
 * Mutable two-value holder whose equality compares both components with null-safe equality and
 * whose hash XORs the two component hashes.
 */
package Common;

import com.google.common.base.Objects;

public class Pair<F, S> {
	private F __First;
	private S __Second;

	public Pair(F first, S second) {
		__First = first;
		__Second = second;
	}

	public F GetFirst() {
		return __First;
	}

	public S GetSecond() {
		return __Second;
	}

	public void SetFirst(F first) {
		__First = first;
	}

	public void SetSecond(S second) {
		__Second = second;
	}

	@Override
	public boolean equals(Object o) {
		// Any Pair can match regardless of type arguments; a null component equals only another
		// null.
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equal(p.__First, __First) && Objects.equal(p.__Second, __Second);
	}

	@Override
	public int hashCode() {
		// XOR makes Pair(a, b) and Pair(b, a) hash alike, though equals still tells them apart.
		return (__First == null ? 0 : __First.hashCode()) ^ (__Second == null ? 0 : __Second.hashCode());
	}

	public static <A, B> Pair<A, B> Create(A a, B b) {
		return new Pair<>(a, b);
	}
}
