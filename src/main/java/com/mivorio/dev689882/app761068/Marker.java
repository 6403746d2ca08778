/*
 * Empty interface with no methods, implemented by ItemList.
 */
package com.mivorio.dev689882.app761068;

public interface Marker { }
