/*
 * Forwards scheduled job start and stop to the engine's controller; its return values decide
 * whether the job continues.
 */
package com.normelia.bdx.download

import android.app.job.JobParameters
import android.app.job.JobService

class EngineJobService : JobService() {
  override fun onStartJob(params: JobParameters): Boolean =
    DownloadEngine.getInstance(this).controller().onStartJob(this, params)

  override fun onStopJob(params: JobParameters): Boolean =
    DownloadEngine.getInstance(this).controller().onStopJob(params)
}
