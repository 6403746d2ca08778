/*
 * Subtype of Cancelable that adds no methods of its own.
 */
package com.mivorio.dev689882.app761068;

public interface CancelableTask extends Cancelable
{
}
