/*
 * A start while a session runs returns without calling the listener; only b() clears the flag.
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent (FlurryAgent, under the shrunk name the app calls). It
 * keeps the session state the app asks about and writes events to the log; nothing is sent.
 */
public final class a {

    private static boolean sessionActive;

    /** Whether an analytics session is running. */
    public static boolean a() {
        return sessionActive;
    }

    /** Starts a session unless one is running, and tells the listener that it started. */
    public static void a(b listener) {
        if (sessionActive) return;
        sessionActive = true;
        listener.a();
    }

    /** Ends the session. */
    public static void b() {
        sessionActive = false;
    }

    /** Logs an event with its parameters. */
    public static void a(String event, Map<String, String> params) {
        Log.i("Analytics", event + " " + params);
    }

    /** Sets a property of the session. */
    public static void a(String name, String value) {
        Log.i("Analytics", name + "=" + value);
    }
}
