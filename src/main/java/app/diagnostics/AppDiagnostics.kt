/*
 * Keeps a rolling text log and, on Android 11 (API 30) and later, a stored list of recent abnormal
 * process exits taken from ActivityManager's exit history, all under the no-backup files
 * directory. init must run first: until it sets application, log does nothing and getReports and
 * acknowledge resolve empty. At startup the last session's log is drained and attached to the
 * newest reportable exit, which a single background thread collects. That thread also runs every
 * exit-state read and write in submission order, so collection, reads and acknowledgements never
 * overlap. Log file writes and writeCount are guarded by lock instead.
 */
package app.diagnostics

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.annotation.RequiresApi
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object AppDiagnostics {
  /**
   * Set once by init; Volatile so log calls on any thread see it without taking a lock.
   */
  @Volatile private var application: Application? = null
  /**
   * A single daemon thread, so queued tasks run one at a time in submission order: exit collection
   * queued by init finishes before any later getReports or acknowledge touches the state file.
   */
  private val executor: ExecutorService =
    Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "app-diagnostics").apply { isDaemon = true } }
  private val lock = Any()
  /**
   * Lines appended since the last trim or drain; trimLogFile resets it to the number of lines
   * kept.
   */
  private var writeCount = 0

  fun init(app: Application) {
    synchronized(this) {
      // Later calls return here, so the log is drained and callbacks are registered once per
      // process.
      if (application != null) return
      application = app
    }

    // Must come before the app_start line below; otherwise that line would be drained as part of
    // the previous session and wiped from the new log.
    val previousLog = drainRecentLog(app)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      executor.execute { collectExitReports(app, previousLog) }
    }
    // A registration failure is swallowed so init still finishes.
    runCatching { registerCallbacks(app) }
    log("app_start sdk_int=${Build.VERSION.SDK_INT}")
  }

  fun log(message: String) {
    val app = application ?: return
    val line = sanitize(message, maxLength = 2048)
    // A message made only of whitespace and control characters sanitizes to empty and is dropped.
    if (line.isEmpty()) return

    // A new formatter on each call, because SimpleDateFormat instances are not thread-safe.
    val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date())
    val written = runCatching {
      synchronized(lock) {
        val file = recentLogFile(app)
        file.parentFile?.mkdirs()
        file.appendText("$timestamp $line\n", Charsets.UTF_8)
        writeCount += 1

        // Trims once more than 100 lines have been appended or the file passes 128 KiB.
        if (writeCount > MAX_LOG_LINES || file.length() > MAX_LOG_BYTES) {
          writeCount = trimLogFile(file)
        }
      }
    }

    // Only lines that reached the file become the process state summary; each call replaces the
    // last, so a later exit record carries the newest line.
    if (written.isSuccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      executor.execute { setProcessSummary(app, line) }
    }
  }

  fun getReports(promise: Promise) {
    val app = application
    if (app == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      // Resolves with JSON text, the same form readReports returns.
      promise.resolve("[]")
      return
    }
    executor.execute { readReports(app, promise) }
  }

  fun acknowledge(reportIds: ReadableArray, promise: Promise) {
    val app = application
    if (app == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      promise.resolve(null)
      return
    }

    // The set drops duplicate and null ids.
    val ids = HashSet<String>()
    for (index in 0 until reportIds.size()) {
      reportIds.getString(index)?.let(ids::add)
    }
    val requestedIds = ids.toSet()
    executor.execute { applyAcknowledgement(app, requestedIds, promise) }
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun collectExitReports(app: Application, previousLog: String) {
    runCatching {
      val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // Package-wide history (pid 0), at most five records, newest first.
      val exitInfos =
        activityManager.getHistoricalProcessExitReasons(app.packageName, 0, 5)
      val state = readExitState(app)
      // Exits at or before this timestamp were acknowledged earlier and are never collected again.
      val acknowledgedThrough = state.optLong("acknowledgedThrough", 0L)
      val existing = state.optJSONArray("reports") ?: JSONArray()
      val existingIds = HashSet<String>()
      for (index in 0 until existing.length()) {
        existing.optJSONObject(index)?.optString("id")?.let(existingIds::add)
      }

      val capturedReportIds = existingIds.toMutableSet()
      // The history is newest first, so this is the most recent exit, reportable or not.
      val latest = exitInfos.firstOrNull()

      // Oldest first, so new reports append in time order and the trim below drops the oldest.
      for (info in exitInfos.asReversed()) {
        if (info.timestamp <= acknowledgedThrough || !isReportableReason(info.reason)) continue
        val id = reportId(info)
        // Relaunches see the same five exits again; the id check keeps them from being stored
        // twice.
        if (capturedReportIds.contains(id)) continue

        // Only the most recent exit gets the log of the previous session.
        existing.put(exitInfoToJson(info, if (info === latest) previousLog else ""))
        capturedReportIds.add(id)
      }

      // Keep only the newest reports.
      val trimmed = JSONArray()
      // Example: 2 stored plus 3 new gives 5 entries; firstIndex is 2, so indices 2 to 4 (the
      // three newest) are kept.
      val firstIndex = max(0, existing.length() - MAX_REPORT_COUNT)
      for (index in firstIndex until existing.length()) {
        trimmed.put(existing.get(index))
      }
      // The watermark is written back unchanged; only applyAcknowledgement raises it.
      writeExitState(
        app,
        JSONObject()
          .put("acknowledgedThrough", acknowledgedThrough)
          .put("reports", trimmed)
      )
    }
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun exitInfoToJson(info: ApplicationExitInfo, previousLog: String): JSONObject {
    // processState holds the summary the exited process last set through setProcessSummary.
    val json =
      JSONObject()
        .put("id", reportId(info))
        .put("timestamp", info.timestamp)
        .put("pid", info.pid)
        .put("processName", sanitize(info.processName, maxLength = 200))
        .put("reason", info.reason)
        .put("reasonName", reasonName(info.reason))
        .put("status", info.status)
        .put("importance", info.importance)
        .put("pssKb", info.pss)
        .put("rssKb", info.rss)
        .put("description", sanitize(info.description ?: "", maxLength = 1000))
        .put("processState", summarizeProcessState(info.processStateSummary))
        .put("sdkInt", Build.VERSION.SDK_INT)
        .put("lowMemoryKillReportingSupported", ActivityManager.isLowMemoryKillReportSupported())
        .put("previousProcessLog", previousLog)

    // Only ANR exits get a trace field.
    if (info.reason == ApplicationExitInfo.REASON_ANR) {
      json.put("anrTrace", readAnrTrace(info))
    }
    return json
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun readAnrTrace(info: ApplicationExitInfo): String =
    runCatching {
      // A null stream or any read error yields an empty string.
      info.traceInputStream?.use { stream ->
        val buffer = ByteArray(4096)
        val output = ByteArrayOutputStream()
        while (output.size() < MAX_ANR_TRACE_BYTES) {
          // Each request is capped at the bytes left, so output never passes 32 KiB; at 30720
          // bytes the next request is 2048.
          val read = stream.read(buffer, 0, min(buffer.size, MAX_ANR_TRACE_BYTES - output.size()))
          if (read <= 0) break
          output.write(buffer, 0, read)
        }
        sanitizeTrace(output.toString(Charsets.UTF_8.name()), MAX_ANR_TRACE_BYTES)
      }
    }.getOrNull().orEmpty()

  @RequiresApi(Build.VERSION_CODES.R)
  private fun applyAcknowledgement(app: Application, requestedIds: Set<String>, promise: Promise) {
    runCatching {
      val state = readExitState(app)
      val existing = state.optJSONArray("reports") ?: JSONArray()
      val remaining = JSONArray()
      var acknowledgedThrough = state.optLong("acknowledgedThrough", 0L)

      for (index in 0 until existing.length()) {
        // Entries that are not objects are neither kept nor counted, so they drop out of the file.
        val report = existing.optJSONObject(index) ?: continue
        if (requestedIds.contains(report.optString("id"))) {
          // Example: acknowledging a report stamped 500 with the watermark at 300 raises it to
          // 500, so any older exit still in the system history is skipped later even if it was
          // never acknowledged.
          acknowledgedThrough = max(acknowledgedThrough, report.optLong("timestamp", 0L))
        } else {
          remaining.put(report)
        }
      }

      writeExitState(
        app,
        JSONObject()
          .put("acknowledgedThrough", acknowledgedThrough)
          .put("reports", remaining)
      )
      // Resolves only after the state is written; any thrown error rejects instead.
      promise.resolve(null)
    }.onFailure { error ->
      promise.reject("APP_DIAGNOSTICS_ACK_FAILED", error)
    }
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun readReports(app: Application, promise: Promise) {
    runCatching {
      val reports = readExitState(app).optJSONArray("reports") ?: JSONArray()
      promise.resolve(reports.toString())
    }.onFailure { error ->
      promise.reject("APP_DIAGNOSTICS_READ_FAILED", error)
    }
  }

  // Returns the log of the previous session and starts an empty one.
  private fun drainRecentLog(app: Application): String =
    synchronized(lock) {
      val file = recentLogFile(app)
      // A missing or unreadable file counts as an empty previous log.
      val content = runCatching { if (file.exists()) file.readText(Charsets.UTF_8) else "" }.getOrDefault("")
      runCatching {
        file.parentFile?.mkdirs()
        file.writeText("", Charsets.UTF_8)
      }
      writeCount = 0
      // takeLast counts characters, keeping the last 131072 chars of text.
      content.takeLast(MAX_PREVIOUS_LOG_BYTES)
    }

  private fun trimLogFile(file: File): Int {
    // Keeps the newest 100 lines, then drops the oldest until the UTF-8 size is at most 128 KiB,
    // never going below one line.
    val lines = file.readLines(Charsets.UTF_8).takeLast(MAX_LOG_LINES).toMutableList()
    // The trailing newline keeps the next appended entry on its own line; no lines gives empty
    // text.
    var content = lines.joinToString(separator = "\n", postfix = if (lines.isNotEmpty()) "\n" else "")
    while (content.toByteArray(Charsets.UTF_8).size > MAX_LOG_BYTES && lines.size > 1) {
      lines.removeAt(0)
      content = lines.joinToString(separator = "\n", postfix = "\n")
    }

    val temporaryFile = File(file.parentFile, "${file.name}.tmp")
    temporaryFile.writeText(content, Charsets.UTF_8)
    // The temp file is renamed over the log; if rename fails, the log is rewritten in place and
    // the temp file removed.
    if (!temporaryFile.renameTo(file)) {
      file.writeText(content, Charsets.UTF_8)
      temporaryFile.delete()
    }
    // The caller stores this as writeCount, so the count matches the file again.
    return lines.size
  }

  private fun registerCallbacks(app: Application) {
    app.registerComponentCallbacks(MemoryCallbacks)
  }

  /**
   * Writes memory-pressure events to the log along with the process's resident set size.
   */
  private object MemoryCallbacks : ComponentCallbacks2 {
    override fun onConfigurationChanged(newConfig: Configuration) = Unit

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onLowMemory() {
      log("memory_warning level=on_low_memory rss_kb=${readRssKb()}")
    }

    override fun onTrimMemory(level: Int) {
      // Logs RUNNING_LOW, RUNNING_CRITICAL and every level from TRIM_MEMORY_BACKGROUND up;
      // RUNNING_MODERATE and UI_HIDDEN are ignored.
      if (
        level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
          level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
          level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
      ) {
        log("memory_warning level=$level rss_kb=${readRssKb()}")
      }
    }
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun setProcessSummary(app: Application, line: String) {
    runCatching {
      val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val bytes = line.toByteArray(Charsets.UTF_8)
      // Only the first 128 bytes are passed on.
      activityManager.setProcessStateSummary(bytes.copyOf(min(bytes.size, MAX_PROCESS_STATE_BYTES)))
    }
  }

  private fun readRssKb(): Long =
    runCatching {
      // A line such as "VmRSS:  123456 kB" splits to ["VmRSS:", "123456", "kB"], giving 123456; a
      // missing or unparsable line gives 0.
      File("/proc/self/status").useLines { lines ->
        lines.firstOrNull { it.startsWith("VmRSS:") }
          ?.split(Regex("\\s+"))
          ?.getOrNull(1)
          ?.toLongOrNull()
      }
    }.getOrNull() ?: 0L

  @RequiresApi(Build.VERSION_CODES.R)
  private fun summarizeProcessState(bytes: ByteArray?): String {
    // Processes that never set a summary yield an empty string.
    if (bytes == null || bytes.isEmpty()) return ""
    return sanitize(String(bytes, Charsets.UTF_8), maxLength = 256)
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun readExitState(app: Application): JSONObject {
    val file = exitStateFile(app)
    val state =
      runCatching { if (file.exists()) JSONObject(file.readText(Charsets.UTF_8)) else JSONObject() }
        .getOrDefault(JSONObject())

    // Fills defaults so callers always find both keys.
    if (!state.has("acknowledgedThrough")) state.put("acknowledgedThrough", 0L)
    if (!state.has("reports")) state.put("reports", JSONArray())
    return state
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun writeExitState(app: Application, state: JSONObject) {
    val file = exitStateFile(app)
    file.parentFile?.mkdirs()
    val temporaryFile = File(file.parentFile, "${file.name}.tmp")
    temporaryFile.writeText(state.toString(), Charsets.UTF_8)
    if (!temporaryFile.renameTo(file)) {
      file.writeText(state.toString(), Charsets.UTF_8)
      temporaryFile.delete()
    }
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun reportId(info: ApplicationExitInfo): String =
    "${info.timestamp}:${info.pid}:${info.reason}:${info.status}"

  /**
   * Only these reasons are stored; every other reason, such as EXIT_SELF, is skipped.
   */
  private fun isReportableReason(reason: Int): Boolean =
    when (reason) {
      ApplicationExitInfo.REASON_SIGNALED,
      ApplicationExitInfo.REASON_LOW_MEMORY,
      ApplicationExitInfo.REASON_CRASH,
      ApplicationExitInfo.REASON_CRASH_NATIVE,
      ApplicationExitInfo.REASON_ANR,
      ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
      ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
      ApplicationExitInfo.REASON_DEPENDENCY_DIED -> true
      else -> false
    }

  /**
   * Codes not listed map to "UNKNOWN_" plus the number, for example 99 becomes "UNKNOWN_99".
   */
  private fun reasonName(reason: Int): String =
    when (reason) {
      ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
      ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
      ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
      ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
      ApplicationExitInfo.REASON_CRASH -> "CRASH"
      ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
      ApplicationExitInfo.REASON_ANR -> "ANR"
      ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
      ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
      ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
      ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
      ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
      ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
      ApplicationExitInfo.REASON_OTHER -> "OTHER"
      ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
      else -> "UNKNOWN_$reason"
    }

  private fun recentLogFile(app: Application): File = File(diagnosticsDir(app), "recent.log")

  @RequiresApi(Build.VERSION_CODES.R)
  private fun exitStateFile(app: Application): File = File(diagnosticsDir(app), "exit-state.json")

  /**
   * noBackupFilesDir is excluded from Android's automatic backup.
   */
  private fun diagnosticsDir(app: Application): File =
    File(app.noBackupFilesDir, "app-diagnostics")

  /**
   * Runs of CR, LF and tab become one space, other control characters and DEL are removed, then
   * the result is trimmed and cut to maxLength chars; "a\r\n\tb" becomes "a b".
   */
  private fun sanitize(value: String, maxLength: Int): String =
    value.replace(Regex("[\\r\\n\\t]+"), " ")
      .filterNot { it.code < 0x20 || it.code == 0x7f }
      .trim()
      .take(maxLength)

  /**
   * Unlike sanitize, this keeps line structure: CRLF and lone CR become LF, and newlines and tabs
   * survive.
   */
  private fun sanitizeTrace(value: String, maxLength: Int): String =
    value
      .replace("\r\n", "\n")
      .replace('\r', '\n')
      .filter { it == '\n' || it == '\t' || (it.code >= 0x20 && it.code != 0x7f) }
      .trim()
      .take(maxLength)

  /**
   * The first two caps bound the live log file; the previous-log cap is applied as a character
   * count.
   */
  private const val MAX_LOG_BYTES = 128L * 1024L
  private const val MAX_LOG_LINES = 100
  private const val MAX_PREVIOUS_LOG_BYTES = 128 * 1024
  private const val MAX_REPORT_COUNT = 3
  private const val MAX_ANR_TRACE_BYTES = 32 * 1024
  private const val MAX_PROCESS_STATE_BYTES = 128
}
