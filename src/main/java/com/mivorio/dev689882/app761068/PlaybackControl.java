/*
 * Contract for enabling or disabling a control and resetting it.
 */
package com.mivorio.dev689882.app761068;

public interface PlaybackControl {
    void setEnabled(boolean enable);

    void reset();
}
