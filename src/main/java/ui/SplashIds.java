/*
 * View ids looked up with findViewById on the splash screen's root and its domain label.
 */
package ui;

/**
 * id
 */
public abstract class SplashIds {
    public static int splashRoot = 2131361793;
    public static int domainLabel = 2131361794;
}
