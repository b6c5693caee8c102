/*
 * Records short mono AAC voice clips into a cache folder for JavaScript. The expected call order
 * is prepare, then start, then level polled while recording, then stop or discard. Every field is
 * read and written under lock, including from recorder, audio-focus and host lifecycle callbacks.
 * Focus loss, recorder errors, host pause or destroy, and invalidate all call clear(true), which
 * stops the recorder, abandons focus and deletes the file.
 */
package com.soldaza.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File

import kotlin.math.log10

class VoiceRecorderModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  LifecycleEventListener {
  private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val lock = Any()
  private var recorder: MediaRecorder? = null
  private var file: File? = null
  /**
   * Set to true only after start succeeds. It gates both maxAmplitude reads and
   * MediaRecorder.stop.
   */
  private var started = false
  private var focus: AudioFocusRequest? = null
  /**
   * Audio-focus loss constants are negative, so any loss, including a transient one, discards the
   * recording.
   */
  private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
    if (change < 0) synchronized(lock) { clear(true) }
  }

  init {
    context.addLifecycleEventListener(this)
  }

  override fun getName() = "VoiceRecorder"

  @ReactMethod
  fun prepare(promise: Promise) {
    synchronized(lock) {
      // Any earlier session is torn down and its file deleted, so only one recording exists at a
      // time.
      clear(true)
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        promise.reject("MIC_PERMISSION", "请允许麦克风权限")
        return
      }
      try {
        val dir = File(context.cacheDir, "voice-input").apply { mkdirs() }
        // Leftover clips older than one hour (3,600,000 ms) are removed on each prepare.
        dir.listFiles()
          ?.filter { System.currentTimeMillis() - it.lastModified() > 3_600_000L }
          ?.forEach { it.delete() }
        val tempFile = File.createTempFile("speech-", ".m4a", dir)
        file = tempFile
        (
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else {
            @Suppress("DEPRECATION")
            MediaRecorder()
          }
        ).also { recorder = it }.apply {
          setAudioSource(MediaRecorder.AudioSource.MIC)
          setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
          setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
          setAudioChannels(1)
          setAudioSamplingRate(16_000)
          setAudioEncodingBitRate(64_000)
          setOutputFile(tempFile.absolutePath)
          // After 20 s the info listener stops the recorder but keeps the file, so a later stop()
          // can still return it.
          setMaxDuration(20_000)
          setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
              synchronized(lock) { stopRecorder() }
            }
          }
          setOnErrorListener { _, _, _ -> synchronized(lock) { clear(true) } }
          prepare()
        }
        // The file URI is resolved before recording begins. The file holds audio only after start
        // and stop.
        promise.resolve(Uri.fromFile(tempFile).toString())
      } catch (e: Exception) {
        clear(true)
        promise.reject("MIC_PREPARE", "无法开启麦克风，请确认没有其他应用正在录音")
      }
    }
  }

  @ReactMethod
  fun start(promise: Promise) {
    synchronized(lock) {
      try {
        // start without a successful prepare throws here and rejects with MIC_START.
        val current = recorder ?: throw IllegalStateException()
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build())
            .setOnAudioFocusChangeListener(focusListener)
            .build()
          audio.requestAudioFocus(focus!!)
        } else {
          @Suppress("DEPRECATION")
          audio.requestAudioFocus(
            focusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
          )
        }
        // If transient focus is not granted, the call fails and clear(true) discards the prepared
        // session.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw IllegalStateException()
        current.start()
        started = true
        promise.resolve(null)
      } catch (e: Exception) {
        clear(true)
        promise.reject("MIC_START", "麦克风暂不可用，请稍后重试")
      }
    }
  }

  @ReactMethod fun level(promise: Promise) {
    synchronized(lock) {
      val amplitude = try { if (started) recorder?.maxAmplitude ?: 0 else 0 } catch (_: Exception) { 0 }
      // The amplitude is converted to decibels relative to 32767. For example, 3277 gives 20 ×
      // log10(0.1) ≈ −20. Zero, or no active recording, reports −160.
      promise.resolve(if (amplitude > 0) 20.0 * log10(amplitude / 32767.0) else -160.0)
    }
  }

  @ReactMethod fun stop(promise: Promise) {
    synchronized(lock) {
      stopRecorder()
      val recordedFile = file
      // The file is null after clear, and stopRecorder deletes it if MediaRecorder.stop threw.
      // Either case rejects with MIC_EMPTY.
      if (recordedFile == null || !recordedFile.exists() || recordedFile.length() <= 0L) {
        promise.reject("MIC_EMPTY", "录音已中断，请重新按住说话")
        return
      }
      promise.resolve(Uri.fromFile(recordedFile).toString())
    }
  }

  @ReactMethod fun discard(promise: Promise) {
    synchronized(lock) {
      clear(true)
      promise.resolve(null)
    }
  }

  /**
   * Backgrounding the app discards any recording in progress.
   */
  override fun onHostPause() = synchronized(lock) { clear(true) }
  override fun onHostResume() = Unit
  override fun onHostDestroy() = synchronized(lock) { clear(true) }
  override fun invalidate() {
    synchronized(lock) { clear(true) }
    context.removeLifecycleEventListener(this)
    super.invalidate()
  }

  private fun clear(deleteFile: Boolean) {
    stopRecorder()
    // When deleteFile is false, only the reference is dropped and the file stays on disk.
    if (deleteFile) file?.delete()
    file = null
  }

  private fun stopRecorder() {
    val current = recorder
    // The recorder reference is cleared first, so a nested callback during stop or release finds
    // nothing left to stop.
    recorder = null
    try {
      if (started && current != null) current.stop()
    } catch (_: RuntimeException) {
      // A failed stop usually means no usable audio was written, so the file is deleted and stop()
      // will report MIC_EMPTY.
      file?.delete()
    }
    started = false
    try { current?.release() } catch (_: Exception) {}
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Focus is abandoned on every path, even when it was never requested.
      focus?.let(audio::abandonAudioFocusRequest)
    } else {
      @Suppress("DEPRECATION")
      audio.abandonAudioFocus(focusListener)
    }
    focus = null
  }
}
