/*
 * Renaming a constant changes the name the stored preference must match.
 */
package com.mivorio.dev689882.app761068;

/**
 * How a remote track is played: streamed, or downloaded to the cache first. The DEFAULT_PLAY_MODE
 * preference stores one of these names.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
