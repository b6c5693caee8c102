/*
 * Builds the download engine's ongoing notification from a State: it makes sure the low-importance
 * channel exists, points a tap at the app's launch activity, and turns the active count and
 * percent into text and a progress bar. EngineController calls build for the first post and again
 * for each later update under the same notification id.
 */
package com.normelia.bdx.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

/** The download engine's ongoing notification, shown by EngineForegroundService or EngineJobService. */
class EngineNotification private constructor() {
  /** active: tasks queued or downloading; percent: of the running download, -1 when unknown. */
  data class State(val active: Int, val percent: Int)

  companion object {
    private const val CHANNEL_ID = "download_engine"

    fun build(context: Context, state: State): Notification {
      // Channels exist only from API 26; creating a channel whose id already exists changes
      // nothing, so every build can repeat it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(CHANNEL_ID, "下载任务", NotificationManager.IMPORTANCE_LOW)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
      }
      // Without a launch intent the content intent stays null, and a tap opens nothing.
      val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
        PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      }
      return NotificationCompat.Builder(context, CHANNEL_ID)
        .setContentTitle("正在下载")
        .setContentText("${state.active} 个下载任务")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setProgress(100, state.percent.coerceAtLeast(0), state.percent < 0)
        .setContentIntent(open)
        .build()
    }
  }
}
