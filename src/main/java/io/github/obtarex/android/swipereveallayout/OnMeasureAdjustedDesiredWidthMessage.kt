/*
 * Builds the doubly indented desiredWidth line from the shared IntRef, read when invoked.
 */
package io.github.obtarex.android.swipereveallayout

import kotlin.jvm.internal.Ref

internal class OnMeasureAdjustedDesiredWidthMessage(private val desiredWidth: Ref.IntRef) : () -> String {
    override fun invoke() = "onMeasure:         desiredWidth = ${desiredWidth.element}"
}
