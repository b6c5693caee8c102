package ui

import android.app.Activity
import android.content.pm.ActivityInfo

/** Tablets follow the sensor in any orientation; phones keep the splash in portrait. */
object TabletDetector {
  fun isTablet(activity: Activity): Boolean =
    activity.resources.configuration.smallestScreenWidthDp >= 600

  @JvmStatic
  fun configure(activity: Activity) {
    activity.requestedOrientation = if (isTablet(activity)) {
      ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    } else {
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
  }
}
