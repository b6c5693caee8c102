/*
 * Holds drawable resource ids for the pip controls as static int fields; the fields are not final,
 * so any caller can reassign them and later readers see the new value.
 */
package com.peldevia.pip;

/**
 * drawable
 */
public abstract class PipIcons {
    public static int expand = 2131231081;
    public static int close = 2131231083;
    public static int pause = 2131231084;
    public static int play = 2131231085;
    public static int rewind = 2131231086;
    public static int forward = 2131231087;
    public static int lockOpen = 2131231088;
    public static int lockClosed = 2131231089;
    public static int seekThumb = 2131231090;
    public static int resizeHandle = 2131231091;
}
