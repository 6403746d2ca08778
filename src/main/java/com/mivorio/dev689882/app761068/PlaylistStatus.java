/*
 * Names the busy, done, failed and cancelled states of a playlist manager's load, expand and save
 * steps, with UNKNOWN for none.
 */
package com.mivorio.dev689882.app761068;

/**
 * Status of the most recent operation of a playlist manager, stored by name in its preferences and
 * broadcast with its results.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
