/*
 * Builds the doubly indented desiredHeight line from the shared IntRef, read when invoked.
 */
package io.github.obtarex.android.swipereveallayout

import kotlin.jvm.internal.Ref

internal class OnMeasureAdjustedDesiredHeightMessage(private val desiredHeight: Ref.IntRef) : () -> String {
    override fun invoke() = "onMeasure:         desiredHeight = ${desiredHeight.element}"
}
