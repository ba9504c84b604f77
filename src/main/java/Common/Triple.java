/*
 * Immutable generic holder of three values, with equality that compares all three and treats nulls
 * safely.
 */
package Common;

import com.google.common.base.Objects;

public class Triple<T1, T2, T3> {

    private final T1 __First;
    private final T2 __Second;
    private final T3 __Third;

    public Triple(T1 first, T2 second, T3 third) {
        __First = first;
        __Second = second;
        __Third = third;
    }

    public T1 First() {
        return __First;
    }

    public T2 Second() {
        return __Second;
    }

    public T3 Third() {
        return __Third;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Triple)) {
            return false;
        }

        Triple<?, ?, ?> p = (Triple<?, ?, ?>) o;

        return Objects.equal(p.__First, __First) && Objects.equal(p.__Second, __Second)
                && Objects.equal(p.__Third, __Third);
    }

    /**
     * XORs only the first two hashes, so triples that differ only in the third value collide,
     * while equal triples still hash alike; if the first and second values have the same hash, the
     * result is 0.
     */
    @Override
    public int hashCode() {
        return (__First == null ? 0 : __First.hashCode()) ^ (__Second == null ? 0 : __Second.hashCode());
    }

    public static <A, B, C> Triple<A, B, C> Create(A first, B second, C third) {
        return new Triple<>(first, second, third);
    }
}
