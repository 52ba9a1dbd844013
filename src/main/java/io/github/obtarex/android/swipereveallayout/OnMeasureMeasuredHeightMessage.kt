/*
 * Lazily builds a singly indented onMeasure line reporting the measured height.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnMeasureMeasuredHeightMessage(private val measuredHeight: Int) : () -> String {
    override fun invoke() = "onMeasure:     measuredHeight = $measuredHeight"
}
