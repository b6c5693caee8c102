/*
 * Caps the dialog's measured height at the screen height minus 32dp. The parent's height mode is
 * kept unless it is UNSPECIFIED.
 */
package com.peldevia.updater

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import kotlin.math.roundToInt

/**
 * 限制弹窗高度不超过屏幕高度减去 32dp
 */
class UpdaterDialogLayout : LinearLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // Example: screenHeightDp 800 at density 2 gives 1600 − 64 = 1536 px. The result is
        // clamped to at least 0.
        val maxHeight = (resources.configuration.screenHeightDp * density - 32f * density).roundToInt().coerceAtLeast(0)
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val cappedHeight =
            if (mode == MeasureSpec.UNSPECIFIED) maxHeight else Math.min(MeasureSpec.getSize(heightMeasureSpec), maxHeight)
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(cappedHeight, if (mode == MeasureSpec.UNSPECIFIED) MeasureSpec.AT_MOST else mode)
        )
    }
}
