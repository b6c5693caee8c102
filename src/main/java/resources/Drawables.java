package resources;

/**
 * drawable
 */
public abstract class Drawables {
    /** The small icon of the download notification (res/drawable/notification_icon.xml). */
    public static int notificationIcon = 2131230976;
}
