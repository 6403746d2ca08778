/*
 * Compares two ints by value with ==.
 */
package com.mivorio.dev689882.app761068;

final class EqualityUtil {
    static boolean areEqual(int a, int b) {
        return a == b;
    }
}
