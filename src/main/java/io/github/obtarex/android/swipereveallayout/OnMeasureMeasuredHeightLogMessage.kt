/*
 * Lazily builds a singly indented onMeasure line reporting the measured height.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnMeasureMeasuredHeightLogMessage(private val measuredHeight: Int) : () -> String {
    override fun invoke() = "onMeasure:     measuredHeight = $measuredHeight"
}
