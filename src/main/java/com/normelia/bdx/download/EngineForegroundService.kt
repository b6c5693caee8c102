package com.normelia.bdx.download

import O3.r0_2

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/** 以 dataSync 类型的前台服务承载下载引擎，生命周期事件交由引擎控制器处理。 */
class EngineForegroundService : Service() {
  private val controller: w_2 get() = u_2.E.a(this).k1()
  override fun onBind(intent: Intent?): IBinder? = null
  override fun onDestroy() {
    controller.p(this)
    super.onDestroy()
  }

  /**
   * Called on API 35+ when the dataSync time limit is reached.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    controller.t(this)
  }

  /**
   * If startForeground throws, the controller is told, the service stops itself, and
   * START_NOT_STICKY keeps it from being restarted.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val notification: Notification = r0_2.a.b(this, controller.i())
    try {
      // From API 29 the foreground type is passed explicitly as dataSync.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          9312,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
      } else {
        @Suppress("DEPRECATION")
        startForeground(9312, notification)
      }
    } catch (e: RuntimeException) {
      Log.w("DownloadEngineService", "startForeground failed", e)
      controller.s()
      stopSelf(startId)
      return Service.START_NOT_STICKY
    }
    controller.q(this)
    return Service.START_NOT_STICKY
  }

  fun stopForegroundService() { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
}
