package ui;

/**
 * layout
 */
public abstract class SplashLayouts {
    /** The splash screen: StartupSplashActivity's content and MainActivity's startup artwork. */
    public static int splash = 2131558552;
}
