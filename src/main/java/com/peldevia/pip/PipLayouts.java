package com.peldevia.pip;

/**
 * layout
 */
public abstract class PipLayouts {
    /**
     * Layout inflated for the overlay. Its root must be a PlayerView, because the service casts it
     * to one.
     */
    public static int playerLayout = 2131558551;
}
