package com.normelia.bdx.download

import O3.r0_2

import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps the process alive while the engine has downloads queued or running: EngineForegroundService
 * (dataSync), or, from API 34 once that service could not start or ran out of time, EngineJobService as a
 * user-initiated job. Both stop when the queue is empty. Runs on the main thread.
 */
class w_2 internal constructor(private val context: Context, private val engine: u_2) {
  private val main = Handler(Looper.getMainLooper())
  private val posted = AtomicBoolean()
  private var service: EngineForegroundService? = null
  private var job: JobService? = null
  private var jobParameters: JobParameters? = null
  private var requested = false
  private var preferJob = false

  /** Called by the engine from any thread after a change. */
  internal fun update() {
    if (posted.compareAndSet(false, true)) main.post { posted.set(false); apply() }
  }

  private fun apply() {
    if (engine.hasWork()) {
      if (service != null || job != null) {
        context.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, r0_2.a.b(context, i()))
      } else if (!requested) {
        requested = true
        if (preferJob) schedule() else try {
          ContextCompat.startForegroundService(context, Intent(context, EngineForegroundService::class.java))
        } catch (e: IllegalStateException) {
          // From API 31 a start from the background is refused (ForegroundServiceStartNotAllowedException).
          s()
        }
      }
    } else {
      requested = false
      service?.let { service = null; it.stopForegroundService() }
      job?.let { job = null; it.jobFinished(jobParameters, false) }
    }
  }

  private fun schedule() {
    val info = JobInfo.Builder(JOB_ID, ComponentName(context, EngineJobService::class.java))
      .setUserInitiated(true)
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .build()
    try {
      context.getSystemService(JobScheduler::class.java)?.schedule(info)
    } catch (e: RuntimeException) {
      Log.w("DownloadEngineService", "user-initiated job refused", e)
    }
  }

  fun i(): r0_2.State = engine.notificationState()

  /** The service is in the foreground. */
  fun q(service: EngineForegroundService) {
    this.service = service
    requested = false
    apply()
  }

  fun p(service: EngineForegroundService) {
    if (this.service === service) this.service = null
    apply()
  }

  /** dataSync time is used up: the service stops, and from API 34 a user-initiated job carries on. */
  fun t(service: EngineForegroundService) {
    if (this.service === service) this.service = null
    service.stopForegroundService()
    preferJob = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    requested = false
    apply()
  }

  /** The service's start or its startForeground was refused: from API 34 the work goes to a user-initiated job once. */
  fun s() {
    requested = false
    if (preferJob || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    preferJob = true
    apply()
  }

  /** A user-initiated job must post its notification at once; with no work it ends at once. */
  fun n(service: JobService, params: JobParameters): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      service.setNotification(params, NOTIFICATION_ID, r0_2.a.b(service, i()), JobService.JOB_END_NOTIFICATION_POLICY_REMOVE)
    }
    requested = false
    if (!engine.hasWork()) return false
    job = service
    jobParameters = params
    return true
  }

  /** Stopped by the system: asks to be rescheduled while work is left. */
  fun o(params: JobParameters): Boolean {
    if (jobParameters === params) {
      job = null
      jobParameters = null
    }
    requested = engine.hasWork()
    return requested
  }

  companion object {
    const val NOTIFICATION_ID = 9312
    private const val JOB_ID = 9312
  }
}
