/*
 * Keeps a bounded on-disk queue of diagnostic JSON events in SQLite and hands them out in batches
 * until they are acknowledged. Every public call runs as a task on one single-thread worker with a
 * 512-slot queue, so inserts, reads and deletes never overlap. record turns native SDK callbacks
 * into filtered, redacted events and passes them to append. Before inserting, append stamps
 * storage fields, trims oversized payloads and evicts rows by age, count and total size. A
 * persisted dropped counter, raised by lost, counts every discarded event and is copied into each
 * stored event.
 */
package com.peldevia.ads

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import com.facebook.react.bridge.Promise
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

internal class RewardDiagnosticStore private constructor(context: Context) :
  SQLiteOpenHelper(context, "reward-diagnostics.db", null, 1) {
  /**
   * With one thread and a bounded queue, execute throws RejectedExecutionException once 512 tasks
   * are waiting, and submit counts that as a lost event.
   */
  private val worker = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(512))
  private val preferences = context.getSharedPreferences("reward-diagnostics", Context.MODE_PRIVATE)

  override fun onCreate(database: SQLiteDatabase) {
    // size holds the UTF-8 byte length of payload, so capacity checks can sum it without reading
    // any payloads.
    database.execSQL("CREATE TABLE events(id TEXT PRIMARY KEY,created INTEGER NOT NULL,payload TEXT NOT NULL,size INTEGER NOT NULL)")
  }

  override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

  /**
   * Any parse, size or database failure counts as one dropped event; with a null promise the
   * caller learns nothing of the outcome.
   */
  fun append(raw: String, promise: Promise? = null) = submit(promise) { try { insert(raw); promise?.resolve(null) } catch (_: Exception) { lost(); promise?.reject("E_DIAGNOSTIC_STORAGE", "Diagnostic storage unavailable") } }

  private fun insert(json: String) {
    val event = JSONObject(json)
    val eventId = event.getString("event_id")
    val fields = event.optJSONObject("fields") ?: JSONObject().also { event.put("fields", it) }
    fields.put("storage", "native_sqlite").put("capability", 2).put("dropped_events", dropped.get())
    var encoded = event.toString().toByteArray(Charsets.UTF_8)
    // Over 8,000 bytes, each string field is cut to 128 chars and one loss is counted first, so
    // the event's own dropped_events already reflects the truncation.
    if (encoded.size > 8_000) { val keys = fields.keys(); while (keys.hasNext()) { val key = keys.next(); (fields.opt(key) as? String)?.let { fields.put(key, it.take(128)) } }; lost(); fields.put("dropped_events", dropped.get()); encoded = event.toString().toByteArray(Charsets.UTF_8) }
    // Throwing here lands in append's catch, so an event still over 8,192 bytes after trimming, or
    // with an id over 80 chars, is counted lost and rejected.
    require(encoded.size <= 8_192 && eventId.length <= 80) { "Diagnostic event too large" }
    val database = writableDatabase; database.beginTransaction()
    try {
      // Rows older than 259,200,000 ms, three days, are purged and added to the dropped count.
      val expired = database.delete("events", "created<?", arrayOf((System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000).toString())); if (expired > 0) lost(expired)
      // Oldest rows go 100 at a time until one more row fits: at most 5,000 rows and 5 MiB. For
      // example, with 5 MiB minus 1,000 bytes already used, a 1,000-byte event plus 64 bytes of
      // overhead still forces an eviction.
      while (database.rawQuery("SELECT COUNT(*),COALESCE(SUM(size),0) FROM events", null).use { it.moveToFirst(); it.getLong(0) + 1 > 5_000 || it.getLong(1) + encoded.size + 64 > 5 * 1024 * 1024 }) lost(database.delete("events", "id IN (SELECT id FROM events ORDER BY created LIMIT 100)", null))
      // dropped_events is written again because the purge and eviction above may have raised the
      // counter, and size is measured on this final string.
      fields.put("dropped_events", dropped.get()); val stored = event.toString(); val values = ContentValues(); values.put("id", eventId); values.put("created", System.currentTimeMillis()); values.put("payload", stored); values.put("size", stored.toByteArray(Charsets.UTF_8).size)
      // A duplicate event_id is ignored, which leaves the first stored copy in place.
      database.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_IGNORE); database.setTransactionSuccessful()
    } finally { database.endTransaction() }
  }

  fun read(promise: Promise) = submit(promise) {
    try {
      val expired = writableDatabase.delete("events", "created<?", arrayOf((System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000).toString())); if (expired > 0) lost(expired)
      val events = JSONArray(); var bytes = 0
      // Returns up to the 50 oldest events and stops before the running total would pass 110,000
      // bytes; the first event is always included, whatever its size.
      readableDatabase.rawQuery("SELECT payload,size FROM events ORDER BY created,rowid LIMIT 50", null).use { cursor -> while (cursor.moveToNext()) { val size = cursor.getInt(1); if (events.length() > 0 && bytes + size > 110_000) break; events.put(JSONObject(cursor.getString(0))); bytes += size } }
      promise.resolve(events.toString())
    } catch (_: Exception) { promise.reject("E_DIAGNOSTIC_STORAGE", "Diagnostic storage unavailable") }
  }

  fun acknowledge(raw: String, promise: Promise) = submit(promise) {
    // Only the first 50 ids are deleted, all in one transaction, and unknown ids delete nothing.
    try { val ids = JSONArray(raw); val database = writableDatabase; database.beginTransaction(); try { for (index in 0 until min(ids.length(), 50)) database.delete("events", "id=?", arrayOf(ids.getString(index))); database.setTransactionSuccessful() } finally { database.endTransaction() }; promise.resolve(null) } catch (_: Exception) { promise.reject("E_DIAGNOSTIC_STORAGE", "Diagnostic acknowledgement unavailable") }
  }

  fun record(context: String?, name: String, details: Map<String, Any?>) {
    // Without a context JSON there is no base event, so nothing is recorded.
    if (context.isNullOrBlank()) return
    try {
      val event = JSONObject(context); val fields = event.optJSONObject("fields") ?: JSONObject().also { event.put("fields", it) }
      val aliases = mapOf("code" to "sdk_error_code", "message" to "sdk_error_message", "nativeErrorCode" to "sdk_error_code", "nativeErrorMessage" to "sdk_error_message", "networkErrorCode" to "network_error_code", "networkErrorMessage" to "network_error_message", "sdkErrorDetail" to "sdk_error_detail", "networkFirmId" to "network_firm_id", "networkPlacementId" to "network_placement_id", "adsourceId" to "adsource_id", "loadMs" to "native_load_ms", "showMs" to "native_show_ms", "rewardMs" to "native_reward_ms", "reason" to "close_reason")
      val safeNames = setOf("category", "rewarded", "ad_instance_id", "load_generation", "activity_available", "window_focused", "cache_hit", "ready", "sdk_version")
      // A key is kept only if it has an alias or appears in safeNames. Strings are redacted,
      // numbers and booleans are copied, and values of any other type are skipped.
      for ((key, value) in details) { val target = aliases[key] ?: key.takeIf { it in safeNames } ?: continue; when (value) { is String -> fields.put(target, redact(value)); is Number, is Boolean -> fields.put(target, value) } }
      fields.put("native_elapsed_ms", SystemClock.elapsedRealtime())
      // sequence restarts from zero in each process, so source_seq orders events only within one
      // run.
      event.put("event_id", UUID.randomUUID().toString()).put("source", "native").put("source_seq", sequence.incrementAndGet())
        .put("occurred_at_ms", System.currentTimeMillis()).put("event_name", "sdk_$name"); append(event.toString(), null)
    } catch (_: Exception) { }
  }

  private fun submit(promise: Promise?, block: () -> Unit) { try { worker.execute(block) } catch (_: RejectedExecutionException) { lost(); promise?.reject("E_DIAGNOSTIC_CAPACITY", "Diagnostic worker busy") } }
  /**
   * The counter is written with apply, which saves it asynchronously.
   */
  private fun lost(count: Int = 1) { val value = dropped.addAndGet(count.toLong()); preferences.edit().putLong("dropped", value).apply() }
  /**
   * Declared after preferences, which must already be initialized when dropped reads its saved
   * value.
   */
  private val dropped = AtomicLong(preferences.getLong("dropped", 0)); private val sequence = AtomicLong()

  companion object {
    // Sensitive key=value pairs first become key=[redacted]. URLs and hex runs of 32 or more
    // digits are then replaced, and the result is cut to 1,024 chars.
    private fun redact(value: String): String = Regex("https?://[^\\s]+|\\b[0-9a-f]{32,}\\b", RegexOption.IGNORE_CASE)
      .replace(Regex("(?i)(token|authorization|app_?key|custom_?data|request_id|x-sign|password|user_id)[\\\"']?\\s*[:=]\\s*(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;}]+)").replace(value) { "${it.groupValues[1]}=[redacted]" }, "[redacted]").take(1_024)
    @Volatile private var instance: RewardDiagnosticStore? = null
    // Double-checked singleton built on the application context, so the database and the worker
    // are shared by the whole process.
    fun get(context: Context) = instance ?: synchronized(this) { instance ?: RewardDiagnosticStore(context.applicationContext).also { instance = it } }
  }
}
