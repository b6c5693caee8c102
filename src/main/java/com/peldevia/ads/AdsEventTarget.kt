package com.peldevia.ads

/**
 * An ad view that sends its events to the React view with this tag.
 */
interface AdsEventTarget {
  fun setEventTargetId(viewId: Int)
}
