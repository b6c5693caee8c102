package com.peldevia.pip;

/**
 * drawable
 */
public abstract class PipDrawables {
    /**
     * Drawable resource ids held as plain ints. Each must equal the id the build gave that
     * drawable.
     */
    public static int drawableIcon1 = 2131231081;
    public static int drawableIcon2 = 2131231083;
    public static int drawableIcon3 = 2131231084;
    public static int drawableIcon4 = 2131231085;
    public static int drawableIcon5 = 2131231086;
    public static int drawableIcon6 = 2131231087;
    public static int drawableIcon7 = 2131231088;
    public static int drawableIcon8 = 2131231089;
    public static int drawableIcon9 = 2131231090;
    public static int drawableIcon10 = 2131231091;
}
