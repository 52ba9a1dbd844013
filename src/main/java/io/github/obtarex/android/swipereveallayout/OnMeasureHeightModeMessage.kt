/*
 * Builds the onMeasure line naming the height MeasureSpec mode. Each of the three MeasureSpec
 * constants prints as its name followed by the raw int in parentheses, and any other value is
 * labelled undefined with its number kept.
 */
package io.github.obtarex.android.swipereveallayout

import android.view.View.MeasureSpec

internal class OnMeasureHeightModeMessage(private val heightMode: Int) : () -> String {
    override fun invoke(): String {
        return "onMeasure: heightMode = " + when (heightMode) {
            MeasureSpec.AT_MOST -> "AT_MOST ($heightMode)"
            MeasureSpec.EXACTLY -> "EXACTLY ($heightMode)"
            MeasureSpec.UNSPECIFIED -> "UNSPECIFIED ($heightMode)"
            else -> "undefined ($heightMode)"
        }
    }
}
