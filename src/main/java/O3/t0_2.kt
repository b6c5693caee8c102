package O3

/** Hears the download engine's events; payload is a task's JSON (see README), id the task's id. */
interface t0_2 {
  fun onEngineEvent(type: String, payload: String?, id: String?, force: Boolean)
}
