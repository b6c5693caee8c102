/*
 * Describes a reward ad failure and converts it to a React Native map with a code, a message and
 * optional details.
 */
package com.peldevia.ads.providers

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

data class RewardAdFailure(
  val code: String,
  val message: String,
  val details: Map<String, Any?> = emptyMap()
) {
  fun toMap(): WritableMap {
    val map = Arguments.createMap()
    map.putString("nativeErrorCode", code)
    // The message is capped at 512 characters and string details at 1024.
    map.putString("nativeErrorMessage", message.take(512))
    // Numbers are stored as doubles, while null and other value types are dropped.
    details.forEach { (key, value) ->
      when (value) {
        is String -> map.putString(key, value.take(1024))
        is Number -> map.putDouble(key, value.toDouble())
        is Boolean -> map.putBoolean(key, value)
      }
    }
    return map
  }
}
