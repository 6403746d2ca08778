/*
 * Shared static size pair; a reader must treat 0 in either field as still unknown.
 */
package com.mivorio.dev689882.app761068;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout read it on its first
 * draw; 0 until then.
 */
public final class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
