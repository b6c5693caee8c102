package com.normelia.bdx.download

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
class EngineController internal constructor(private val context: Context, private val engine: DownloadEngine) {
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
        context.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, EngineNotification.build(context, notificationState()))
      } else if (!requested) {
        requested = true
        if (preferJob) schedule() else try {
          ContextCompat.startForegroundService(context, Intent(context, EngineForegroundService::class.java))
        } catch (e: IllegalStateException) {
          // From API 31 a start from the background is refused (ForegroundServiceStartNotAllowedException).
          onForegroundRefused()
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

  fun notificationState(): EngineNotification.State = engine.notificationState()

  /** The service is in the foreground. */
  fun onForeground(service: EngineForegroundService) {
    this.service = service
    requested = false
    apply()
  }

  fun onServiceDestroyed(service: EngineForegroundService) {
    if (this.service === service) this.service = null
    apply()
  }

  /** dataSync time is used up: the service stops, and from API 34 a user-initiated job carries on. */
  fun onServiceTimeout(service: EngineForegroundService) {
    if (this.service === service) this.service = null
    service.stopForegroundService()
    preferJob = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    requested = false
    apply()
  }

  /** The service's start or its startForeground was refused: from API 34 the work goes to a user-initiated job once. */
  fun onForegroundRefused() {
    requested = false
    if (preferJob || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    preferJob = true
    apply()
  }

  /** A user-initiated job must post its notification at once; with no work it ends at once. */
  fun onStartJob(service: JobService, params: JobParameters): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      service.setNotification(params, NOTIFICATION_ID, EngineNotification.build(service, notificationState()), JobService.JOB_END_NOTIFICATION_POLICY_REMOVE)
    }
    requested = false
    if (!engine.hasWork()) return false
    job = service
    jobParameters = params
    return true
  }

  /** Stopped by the system: asks to be rescheduled while work is left. */
  fun onStopJob(params: JobParameters): Boolean {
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
