package com.normelia.bdx.download

import android.content.Context
import android.util.Log

import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

import network.HttpClientProvider

import okhttp3.Call
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The download engine, one per process. Tasks are JSON objects (shapes in the README) kept with
 * the settings in files/download-engine/state.json; a task downloads into
 * files/download-engine/task-<id>/media. The JS planner turns a pending task into a plan (one URL or
 * ordered segment URLs, with headers); planned tasks download through the shared OkHttp client, each
 * segment appended to the file, and a partial segment continues with a Range request.
 *
 * Every JSON argument is parsed before anything changes, so a malformed one throws to the caller.
 * All state is guarded by [lock]; callbacks run on the caller's thread once the change is made.
 */
class DownloadEngine private constructor(private val context: Context) {
  private class Job {
    @Volatile var call: Call? = null
    @Volatile var cancelled = false

    fun cancel() { cancelled = true; call?.cancel() }
  }

  private val lock = Any()
  private val listeners = CopyOnWriteArraySet<DownloadEngineListener>()
  private val root = File(context.filesDir, "download-engine")
  private val stateFile = File(root, "state.json")
  private val tasks = LinkedHashMap<String, JSONObject>()
  private val jobs = HashMap<String, Job>()
  private val deferred = HashSet<String>()
  private val progressEmitted = HashMap<String, Long>()
  private val workers = Executors.newCachedThreadPool()
  private val controller = EngineController(context, this)
  private var settings = JSONObject()
  private var enabled = false
  private var plannerReady = false

  init {
    synchronized(lock) { load(); pump() }
  }

  fun addListener(listener: DownloadEngineListener) { listeners.add(listener) }

  fun removeListener(listener: DownloadEngineListener) { listeners.remove(listener) }

  /** Merges the config into the settings, enables the engine and answers the snapshot. */
  fun start(configJson: String, callback: (String) -> Unit) {
    val config = JSONObject(configJson)
    synchronized(lock) {
      merge(settings, config)
      enabled = true
      deferred.clear()
      save()
      pump()
    }
    callback(snapshot())
  }

  /** A ready planner is asked again for every task still waiting for a plan. */
  fun setPlannerReady(ready: Boolean, callback: () -> Unit) {
    synchronized(lock) {
      plannerReady = ready
      if (ready) {
        deferred.clear()
        tasks.values.filter { it.getString("status") == "planning" }.forEach { it.put("status", "pending") }
      }
      pump()
    }
    callback()
  }

  fun setSettings(settingsJson: String, callback: () -> Unit) {
    val patch = JSONObject(settingsJson)
    synchronized(lock) {
      merge(settings, patch)
      save()
      pump()
    }
    callback()
  }

  fun getSnapshot(callback: (String) -> Unit) = callback(snapshot())

  fun addTasks(tasksJson: String, callback: () -> Unit) {
    val added = items(JSONArray(tasksJson))
    synchronized(lock) {
      added.forEach(::add)
      save()
      pump()
    }
    callback()
  }

  fun updateMeta(id: String, patchJson: String, callback: () -> Unit) {
    val patch = JSONObject(patchJson)
    synchronized(lock) {
      tasks[id]?.let { task ->
        merge(task.getJSONObject("meta"), patch)
        save()
        emit("task", task)
      }
    }
    callback()
  }

  /** Pausing keeps the partial file; a paused task resumes from it. */
  fun pause(idsJson: String, callback: () -> Unit) {
    val ids = ids(idsJson)
    synchronized(lock) {
      for (id in ids) {
        val task = tasks[id] ?: continue
        if (task.getString("status") !in ACTIVE) continue
        jobs.remove(id)?.cancel()
        status(task, "paused")
      }
      save()
      pump()
    }
    callback()
  }

  /** Paused tasks and retryable failures go back to work: to the queue with a plan, else to the planner. */
  fun resume(idsJson: String, callback: () -> Unit) {
    val ids = ids(idsJson)
    synchronized(lock) {
      for (id in ids) {
        val task = tasks[id] ?: continue
        val status = task.getString("status")
        if (status != "paused" && !(status == "failed" && task.optBoolean("retryable"))) continue
        task.remove("error")
        task.remove("retryable")
        deferred.remove(id)
        status(task, if (task.has("plan")) "queued" else "pending")
      }
      save()
      pump()
    }
    callback()
  }

  fun remove(idsJson: String, callback: () -> Unit) {
    val ids = ids(idsJson)
    synchronized(lock) {
      for (id in ids) {
        tasks.remove(id) ?: continue
        jobs.remove(id)?.cancel()
        deferred.remove(id)
        folder(id).deleteRecursively()
        emit("removed", null, id)
      }
      save()
      pump()
    }
    callback()
  }

  fun exportTasks(callback: (String) -> Unit) {
    val exported = synchronized(lock) {
      JSONObject().put("version", VERSION).put("exportedAt", System.currentTimeMillis()).put("tasks", JSONArray(tasks.values)).toString()
    }
    callback(exported)
  }

  /** Adds the tasks of the JSON array stored under this AsyncStorage key; answers how many were new. */
  fun importLegacyTasks(storageKey: String, callback: (Result<Int>) -> Unit) {
    callback(runCatching {
      val stored = AsyncLocalStorageUtil.getItemImpl(ReactDatabaseSupplier.getInstance(context).get(), storageKey)
      val legacy = items(JSONArray(stored ?: "[]"))
      synchronized(lock) {
        legacy.count(::add).also { save(); pump() }
      }
    })
  }

  fun submitPlan(id: String, planJson: String, patchJson: String, callback: () -> Unit) {
    val plan = JSONObject(planJson)
    val patch = JSONObject(patchJson)
    val urls = urls(plan)
    synchronized(lock) {
      val task = tasks[id]
      if (task != null && task.getString("status") in PLANNING) {
        merge(task.getJSONObject("meta"), patch)
        task.put("plan", plan).put("segmentsTotal", urls.size)
        status(task, "queued")
        save()
        pump()
      }
    }
    callback()
  }

  /** A deferred task waits without being asked again until the planner is set ready or the engine started. */
  fun deferPlan(id: String, callback: () -> Unit) {
    synchronized(lock) {
      val task = tasks[id]
      if (task != null && task.getString("status") in PLANNING) {
        deferred.add(id)
        status(task, "pending")
        save()
      }
    }
    callback()
  }

  fun failPlan(id: String, message: String, retryable: Boolean, callback: () -> Unit) {
    synchronized(lock) {
      val task = tasks[id]
      if (task != null && task.getString("status") in PLANNING) {
        task.put("error", message).put("retryable", retryable)
        status(task, "failed")
        save()
      }
    }
    callback()
  }

  /** Stops every download, deletes every file and forgets tasks and settings; the engine stays off until started. */
  fun disableAndClear(callback: () -> Unit) {
    synchronized(lock) {
      jobs.values.forEach(Job::cancel)
      jobs.clear()
      tasks.clear()
      deferred.clear()
      progressEmitted.clear()
      settings = JSONObject()
      enabled = false
      root.deleteRecursively()
      emit("cleared", null, null)
      controller.update()
    }
    callback()
  }

  fun controller(): EngineController = controller

  internal fun hasWork(): Boolean = synchronized(lock) {
    enabled && tasks.values.any { it.getString("status") in WORK }
  }

  internal fun notificationState(): EngineNotification.State = synchronized(lock) {
    val working = tasks.values.filter { it.getString("status") in WORK }
    val downloading = working.firstOrNull { it.getString("status") == "downloading" }
    EngineNotification.State(working.size, downloading?.let(::percent) ?: -1)
  }

  private fun percent(task: JSONObject): Int {
    val total = task.optLong("totalBytes")
    val segments = task.optInt("segmentsTotal")
    return when {
      total > 0 -> (task.optLong("downloadedBytes") * 100 / total).toInt()
      segments > 1 -> task.optInt("segmentsDone") * 100 / segments
      else -> -1
    }
  }

  private fun snapshot(): String = synchronized(lock) {
    JSONObject()
      .put("version", VERSION)
      .put("enabled", enabled)
      .put("plannerReady", plannerReady)
      .put("settings", settings)
      .put("tasks", JSONArray(tasks.values))
      .toString()
  }

  /** Reads every object of the array and its id first, so nothing is added when one is malformed. */
  private fun items(array: JSONArray): List<JSONObject> =
    (0 until array.length()).map { array.getJSONObject(it).also { item -> item.getString("id") } }

  private fun ids(idsJson: String): List<String> =
    JSONArray(idsJson).let { array -> (0 until array.length()).map(array::getString) }

  private fun urls(plan: JSONObject): List<String> {
    val segments = plan.optJSONArray("segments")
    val urls = if (segments != null) (0 until segments.length()).map(segments::getString) else listOf(plan.getString("url"))
    require(urls.isNotEmpty()) { "plan has no segments" }
    return urls
  }

  private fun add(item: JSONObject): Boolean {
    val id = item.getString("id")
    if (tasks.containsKey(id)) return false
    val task = JSONObject(item.toString())
    if (task.optJSONObject("meta") == null) task.put("meta", JSONObject())
    task.put("status", "pending").put("downloadedBytes", 0).put("createdAt", System.currentTimeMillis())
    tasks[id] = task
    emit("task", task)
    return true
  }

  private fun merge(target: JSONObject, patch: JSONObject) {
    for (key in patch.keys()) {
      if (patch.isNull(key)) target.remove(key) else target.put(key, patch.get(key))
    }
  }

  private fun status(task: JSONObject, status: String) {
    task.put("status", status)
    emit(
      when (status) {
        "completed" -> "completed"
        "failed" -> "failed"
        else -> "task"
      },
      task,
    )
  }

  private fun emit(type: String, task: JSONObject?, id: String? = task?.getString("id"), force: Boolean = true) {
    val payload = task?.toString()
    listeners.forEach { it.onEngineEvent(type, payload, id, force) }
  }

  /** Asks the ready planner for plans and starts queued tasks up to settings.maxConcurrent (default 2). */
  private fun pump() {
    if (enabled) {
      if (plannerReady) {
        for (task in tasks.values) {
          val id = task.getString("id")
          if (task.getString("status") != "pending" || id in deferred) continue
          task.put("status", "planning")
          emit("planRequest", task)
        }
      }
      val limit = settings.optInt("maxConcurrent", 2).coerceAtLeast(1)
      for (task in tasks.values) {
        if (jobs.size >= limit) break
        if (task.getString("status") != "queued") continue
        val id = task.getString("id")
        val job = Job()
        jobs[id] = job
        status(task, "downloading")
        workers.execute { download(task, job) }
      }
    }
    controller.update()
  }

  private fun download(task: JSONObject, job: Job) {
    val id = task.getString("id")
    val file = File(folder(id), "media")
    try {
      val plan = synchronized(lock) {
        if (job.cancelled) return
        file.parentFile!!.mkdirs()
        task.put("file", file.path)
        task.getJSONObject("plan")
      }
      val urls = urls(plan)
      val headers = plan.optJSONObject("headers") ?: JSONObject()
      while (true) {
        val (segment, committed) = synchronized(lock) { task.optInt("segmentsDone") to task.optLong("committedBytes") }
        if (segment >= urls.size) break
        val partial = (file.length() - committed).coerceAtLeast(0)
        val request = Request.Builder().url(urls[segment])
        for (name in headers.keys()) request.header(name, headers.getString(name))
        if (partial > 0) request.header("Range", "bytes=$partial-")
        val call = HttpClientProvider.getClient().newCall(request.build())
        job.call = call
        if (job.cancelled) return
        call.execute().use { response ->
          if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${urls[segment]}")
          val body = response.body!!
          // The file is only touched under the lock while the job stands, so a paused worker that is
          // still winding down never writes into the file of the task's next job.
          synchronized(lock) {
            if (job.cancelled) return
            // A server that ignores the Range header sends the whole segment again.
            RandomAccessFile(file, "rw").use { it.setLength(committed + if (response.code == 206) partial else 0) }
            if (urls.size == 1 && body.contentLength() >= 0) task.put("totalBytes", file.length() + body.contentLength())
          }
          FileOutputStream(file, true).use { output ->
            val input = body.byteStream()
            val buffer = ByteArray(64 * 1024)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              synchronized(lock) {
                if (job.cancelled) return
                output.write(buffer, 0, read)
              }
              progress(task, job, file.length(), false)
            }
          }
        }
        synchronized(lock) {
          if (job.cancelled) return
          task.put("segmentsDone", segment + 1).put("committedBytes", file.length())
          save()
        }
        progress(task, job, file.length(), true)
      }
      synchronized(lock) {
        if (job.cancelled) return
        jobs.remove(id)
        status(task, "completed")
        save()
        pump()
      }
    } catch (e: Exception) {
      synchronized(lock) {
        if (job.cancelled) return
        jobs.remove(id)
        task.put("error", e.message ?: e.toString()).put("retryable", true)
        status(task, "failed")
        save()
        pump()
      }
    }
  }

  /** Progress events are sent at most every 500 ms a task, and always when a segment is done. */
  private fun progress(task: JSONObject, job: Job, bytes: Long, segmentDone: Boolean) {
    synchronized(lock) {
      if (job.cancelled) return
      val id = task.getString("id")
      task.put("downloadedBytes", bytes)
      val now = System.currentTimeMillis()
      if (!segmentDone && now - (progressEmitted[id] ?: 0L) < 500) return
      progressEmitted[id] = now
      emit("progress", task, id, false)
    }
    controller.update()
  }

  private fun folder(id: String) = File(root, "task-" + URLEncoder.encode(id, "UTF-8"))

  private fun save() {
    root.mkdirs()
    val state = JSONObject().put("enabled", enabled).put("settings", settings).put("tasks", JSONArray(tasks.values))
    val temporary = File(root, "state.json.tmp")
    temporary.writeText(state.toString())
    temporary.renameTo(stateFile)
  }

  /** Work cut off by the end of the last process goes back where it waits: to the planner or the queue. */
  private fun load() {
    if (!stateFile.exists()) return
    try {
      val state = JSONObject(stateFile.readText())
      enabled = state.optBoolean("enabled")
      settings = state.optJSONObject("settings") ?: JSONObject()
      for (task in items(state.getJSONArray("tasks"))) {
        when (task.getString("status")) {
          "planning" -> task.put("status", "pending")
          "downloading" -> task.put("status", "queued")
        }
        tasks[task.getString("id")] = task
      }
    } catch (e: JSONException) {
      Log.w("DownloadEngine", "unreadable state, starting empty", e)
      tasks.clear()
    }
  }

  companion object {
    private const val VERSION = 3
    private val ACTIVE = setOf("pending", "planning", "queued", "downloading")
    private val PLANNING = setOf("pending", "planning")
    private val WORK = setOf("queued", "downloading")

    @Volatile private var instance: DownloadEngine? = null

    /** One engine per application object, that is per process. */
    fun getInstance(context: Context): DownloadEngine {
      val application = context.applicationContext
      instance?.takeIf { it.context === application }?.let { return it }
      return synchronized(this) {
        instance?.takeIf { it.context === application } ?: DownloadEngine(application).also { instance = it }
      }
    }
  }
}
