package com.normelia.bdx.download

/** Hears the download engine's events; payload is a task's JSON (see README), id the task's id. */
interface DownloadEngineListener {
  fun onEngineEvent(type: String, payload: String?, id: String?, force: Boolean)
}
