/*
 * Tests whether bit value 8 is set, e.g. 12 gives true.
 */
package com.mivorio.dev689882.app761068;

public final class Flags {
    public static boolean hasFlag(int flags) {
        return (flags & 8) != 0;
    }
}
