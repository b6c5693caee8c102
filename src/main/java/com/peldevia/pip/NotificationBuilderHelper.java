/*
 * Creates a platform Notification.Builder tied to a channel id; that constructor exists only on
 * API 26 and later, so callers must check the SDK level first.
 */
package com.peldevia.pip;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderHelper {

  public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }
}
