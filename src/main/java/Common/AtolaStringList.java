/*
 * A growable, lock-guarded list of strings backed by an array, which also keeps a running total of
 * the characters added. Add and Add at an index both grow the array through EnsureCapacity and
 * store through SetElement, which updates the size and the character total together. Values
 * returns a copy of only the used slots.
 */
package Common;

import java.io.Serializable;

public class AtolaStringList implements Serializable {

    private static final long serialVersionUID = 49582340835893845L;

    private String[] __Values;
    private int __Size;
    private int __SymbolCount;

    // An empty array, unlike a plain Object, is serializable, so the list can be serialized
    private final Object __Lock = new Object[0];

    public AtolaStringList() {
        __Size = 0;
        __Values = new String[100];
    }
    
    private void EnsureCapacity(int capacity) {
        if (__Values.length < capacity) {
            // Grows to one and a half times the requested capacity plus one; for example, needing
            // 101 slots gives 152.
            int newCapacity = (capacity * 3) / 2 + 1;
            
            String[] newArray = new String[newCapacity];
            
            System.arraycopy(__Values, 0, newArray, 0, __Values.length);
            
            __Values = newArray;
        }
    }

    /**
     * Callers must already have made room. Count and size change here so both insert paths keep
     * them in step.
     */
    private void SetElement(int index, String obj) {
        __SymbolCount += obj.length();

        __Values[index] = obj;
        ++__Size;
    }

    public void Add(String obj) {
        if (obj == null) {
            throw new IllegalArgumentException("obj");
        }

        synchronized (__Lock) {
            EnsureCapacity(__Size + 1);

            SetElement(__Size, obj);
        }
    }
    
    public void Add(int index, String element) {
        synchronized (__Lock) {
            if (element == null) {
                throw new IllegalArgumentException("element");
            }

            if ((index > __Size) || (index < 0)) {
                throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + __Size);
            }

            EnsureCapacity(__Size + 1);

            // Shifts the tail one slot to the right to free the index. An index equal to the size
            // shifts nothing, which makes it an append.
            System.arraycopy(__Values, index, __Values, index + 1, __Size - index);

            SetElement(index, element);
        }
    }

    public String[] Values() {
        synchronized (__Lock) {
            String[] result = new String[__Size];

            System.arraycopy(__Values, 0, result, 0, result.length);

            return result;
        }
    }

    public long SymbolCount() {
        synchronized (__Lock) {
            return __SymbolCount;
        }
    }

    public String LastMessage() {
        synchronized (__Lock) {
            // Returns an empty string for an empty list, never null.
            return __Size <= 0 ? "" : __Values[__Size - 1];
        }
    }

    /**
     * Drops the old array in favour of a new 100-slot one, so memory from a large list is
     * released.
     */
    public void Clear() {
        synchronized (__Lock) {
            __Size = 0;
            __SymbolCount = 0;

            __Values = new String[100];
        }
    }

}
