package com.google.android.gms.common.util;

import java.util.Arrays;

/**
 * Stand-in for Google Play services' ArrayUtils: only concat, which the recorder uses to build
 * command lines.
 */
public class ArrayUtils {

    /**
     * One array holding the given arrays' elements in order, with the first array's component
     * type; null when no array is given.
     */
    @SafeVarargs
    public static <T> T[] concat(T[]... arrays) {
        if (arrays.length == 0) {
            return null;
        }
        int length = 0;
        for (T[] array : arrays) {
            length += array.length;
        }
        T[] result = Arrays.copyOf(arrays[0], length);
        int pos = arrays[0].length;
        for (int i = 1; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, result, pos, arrays[i].length);
            pos += arrays[i].length;
        }
        return result;
    }
}
