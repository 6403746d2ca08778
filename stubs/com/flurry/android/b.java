/*
 * Called by a(b) when it starts a session.
 */
package com.flurry.android;

/**
 * Stand-in for the Flurry agent listener (FlurryAgentListener, under its shrunk name): told when a
 * session starts.
 */
public interface b {
    void a();
}
