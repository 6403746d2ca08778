/*
 * Value-style list that holds a count and an item array, with equality, hashing and string output
 * built from those two fields. The capacity passed to a constructor is stored but takes no part in
 * equals, hashCode or toString.
 */
package com.mivorio.dev689882.app761068;

import java.util.Arrays;

public final class ItemList implements Marker {
    private int count;
    private Item[] items;
    private int capacity;

    public ItemList() {
        // Default capacity of 10.
        this(10);
    }

    public ItemList(int capacity) {
        this.capacity = capacity;
    }

    public final boolean equals(Object o) {
        boolean r;
        if (o == this) {
            r = true;
        } else {
            if (o == null) {
                r = false;
            } else if (!getClass().equals(o.getClass())) {
                r = false;
            } else {
                ItemList that = (ItemList) o;
                // Arrays.equals treats two null arrays as equal and compares elements with their
                // own equals; like hashCode, this leaves capacity out.
                r = (EqualityUtil.areEqual(count, that.count)) && (Arrays.equals(items, that.items));
            }
        }
        return r;
    }

    public final int hashCode() {
        return HashUtil.hash(count + 851, items);
    }

    public final String toString() {
        String string = getClass().getName();
        string = string + "{";
        // Only the first count slots are printed, so with count 0 the result is the class name
        // followed by {}, and two slots print as, e.g., {0:a, 1:null}.
        for (int index = 0; index < count; index++) {
            if (index > 0) {
                string = string + ", ";
            }
            if (items[index] == null) {
                string = string + index + ":null";
            } else {
                string = string + index + ":" + items[index].toString();
            }
        }
        string = string + "}";
        return string;
    }
}
