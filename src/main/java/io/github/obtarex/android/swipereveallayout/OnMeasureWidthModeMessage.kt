/*
 * Builds the onMeasure line naming the width MeasureSpec mode. The three known constants print as
 * their name plus the raw int in parentheses, and any other value prints as undefined with its
 * number.
 */
package io.github.obtarex.android.swipereveallayout

import android.view.View.MeasureSpec

internal class OnMeasureWidthModeMessage(private val widthMode: Int) : () -> String {
    override fun invoke(): String {
        return "onMeasure: widthMode = " + when (widthMode) {
            MeasureSpec.AT_MOST -> "AT_MOST ($widthMode)"
            MeasureSpec.EXACTLY -> "EXACTLY ($widthMode)"
            MeasureSpec.UNSPECIFIED -> "UNSPECIFIED ($widthMode)"
            else -> "undefined ($widthMode)"
        }
    }
}
