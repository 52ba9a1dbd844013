/*
 * Builds a doubly indented desiredWidth line, reading the IntRef's current element at invoke time.
 */
package io.github.obtarex.android.swipereveallayout

import kotlin.jvm.internal.Ref

internal class OnMeasureChildDesiredWidthMessage(private val desiredWidth: Ref.IntRef) : () -> String {
    override fun invoke() = "onMeasure:         desiredWidth = ${desiredWidth.element}"
}
