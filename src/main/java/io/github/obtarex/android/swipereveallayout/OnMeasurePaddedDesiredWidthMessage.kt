/*
 * Builds a doubly indented desiredWidth line with padding, reading the IntRef when invoked.
 */
package io.github.obtarex.android.swipereveallayout

import kotlin.jvm.internal.Ref

internal class OnMeasurePaddedDesiredWidthMessage(private val desiredWidth: Ref.IntRef) : () -> String {
    override fun invoke() = "onMeasure:         desiredWidth = ${desiredWidth.element}"
}
