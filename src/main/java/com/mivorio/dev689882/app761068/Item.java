package com.mivorio.dev689882.app761068;

/**
 * An entry of an ItemList.
 */
public final class Item {
}
