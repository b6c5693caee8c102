/*
 * Runs a dataSync-typed foreground service that keeps the download engine alive. Every lifecycle
 * step is reported to the engine's controller. onStartCommand builds the notification from the
 * controller's current state and then promotes the service. The controller is told either
 * onForeground or onForegroundRefused, depending on whether promotion succeeded.
 */
package com.normelia.bdx.download

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/** 以 dataSync 类型的前台服务承载下载引擎，生命周期事件交由引擎控制器处理。 */
class EngineForegroundService : Service() {
  private val controller: EngineController get() = DownloadEngine.getInstance(this).controller()
  override fun onBind(intent: Intent?): IBinder? = null
  override fun onDestroy() {
    controller.onServiceDestroyed(this)
    super.onDestroy()
  }

  override fun onTimeout(startId: Int, fgsType: Int) {
    controller.onServiceTimeout(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The notification is rebuilt on every start command, so it reflects the controller's state at
    // that moment.
    val notification: Notification = EngineNotification.build(this, controller.notificationState())
    try {
      // From API 29 (Q) the service type is passed explicitly; older versions use the untyped
      // overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          EngineController.NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
      } else {
        @Suppress("DEPRECATION")
        startForeground(EngineController.NOTIFICATION_ID, notification)
      }
    } catch (e: RuntimeException) {
      Log.w("DownloadEngineService", "startForeground failed", e)
      // If promotion is refused, the controller is informed and only this start request is
      // stopped. START_NOT_STICKY keeps the system from recreating the service afterwards.
      controller.onForegroundRefused()
      stopSelf(startId)
      return Service.START_NOT_STICKY
    }
    controller.onForeground(this)
    return Service.START_NOT_STICKY
  }

  /**
   * Removes the notification together with foreground status, then stops the service entirely.
   */
  fun stopForegroundService() { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
}
