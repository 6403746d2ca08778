/*
 * Contract for stepping forward and checking whether another step remains.
 */
package com.mivorio.dev689882.app761068;

public interface Stepper {
    void step();

    boolean hasNext();
}
