package org.norvevik.g.utils;

import java.lang.reflect.Array;

public final class Utils {
    private Utils() {
    }

    public interface Function<T, R> {
        R apply(T t);
    }

    /**
     * Maps each element of src into a new array of the given element type, in the same order.
     */
    @SuppressWarnings("unchecked")
    public static <T, R> R[] genericArrayCopy(T[] src, Class<R> type, Function<T, R> map) {
        R[] copy = (R[]) Array.newInstance(type, src.length);
        for (int i = 0; i < src.length; i++) {
            copy[i] = map.apply(src[i]);
        }
        return copy;
    }
}
