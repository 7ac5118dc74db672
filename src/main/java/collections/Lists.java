/*
 * List views and copies of arrays and iterables.
 */
package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Lists {
    public static final List EMPTY = Collections.emptyList();

    private Lists() {
    }

    public static <T> List<T> asList(T[] array) {
        // The list is a fixed-size view backed by the array: set writes through to the array, and
        // add or remove throw UnsupportedOperationException.
        return Arrays.asList(array);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return Arrays.asList(items);
    }

    public static <T> List<T> toList(Iterable<T> items) {
        // Unlike asList, this is a fresh resizable copy; an empty iterable gives an empty list.
        List<T> list = new ArrayList<>();
        for (T item : items) list.add(item);
        return list;
    }
}
