/*
 * Builds a singly indented desiredWidth line for the largest child, reading the IntRef lazily.
 */
package io.github.obtarex.android.swipereveallayout

import kotlin.jvm.internal.Ref

internal class OnMeasureLargestDesiredWidthMessage(private val desiredWidth: Ref.IntRef) : () -> String {
    override fun invoke() = "onMeasure:     desiredWidth = ${desiredWidth.element}"
}
