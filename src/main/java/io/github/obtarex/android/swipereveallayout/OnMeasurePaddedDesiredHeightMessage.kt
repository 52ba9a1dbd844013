/*
 * Builds a doubly indented desiredHeight line with padding, reading the IntRef when invoked.
 */
package io.github.obtarex.android.swipereveallayout

import kotlin.jvm.internal.Ref

internal class OnMeasurePaddedDesiredHeightMessage(private val desiredHeight: Ref.IntRef) : () -> String {
    override fun invoke() = "onMeasure:         desiredHeight = ${desiredHeight.element}"
}
