/*
 * Lazily builds a singly indented onMeasure line reporting the measured width.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnMeasureMeasuredWidthLogMessage(private val measuredWidth: Int) : () -> String {
    override fun invoke() = "onMeasure:     measuredWidth = $measuredWidth"
}
