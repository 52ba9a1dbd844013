/*
 * Builds a doubly indented desiredHeight line, reading the IntRef's current element at invoke
 * time.
 */
package io.github.obtarex.android.swipereveallayout

import kotlin.jvm.internal.Ref

internal class OnMeasureChildDesiredHeightMessage(private val desiredHeight: Ref.IntRef) : () -> String {
    override fun invoke() = "onMeasure:         desiredHeight = ${desiredHeight.element}"
}
