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
        val d = resources.displayMetrics.density
        val bh = (resources.configuration.screenHeightDp * d - 32f * d).roundToInt().coerceAtLeast(0)
        val m = MeasureSpec.getMode(heightMeasureSpec)
        // An UNSPECIFIED parent gets the cap as an AT_MOST bound; otherwise the smaller of parent
        // size and cap is used with the parent's mode.
        val h =
            if (m == MeasureSpec.UNSPECIFIED) bh else Math.min(MeasureSpec.getSize(heightMeasureSpec), bh)
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(h, if (m == MeasureSpec.UNSPECIFIED) MeasureSpec.AT_MOST else m)
        )
    }
}
