/*
 * Mixes a seed into an array's content hash; a null array gives 31 times the seed.
 */
package com.mivorio.dev689882.app761068;

import java.util.Arrays;

final class HashUtil {
    /** Combines the seed with the array's contents, so arrays equal by Arrays.equals hash alike. */
    static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
