/*
 * One-method contract for cancelling work that returns a result flag.
 */
package com.mivorio.dev689882.app761068;

public interface Cancelable
{
    boolean cancel(boolean mayInterruptIfRunning);
}
