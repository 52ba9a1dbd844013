/*
 * Builds the onLayout line for a child's layout bounds. It reads each of the four Ref.IntRef
 * holders only when invoked, so the text shows their values at logging time, not at construction.
 */
package io.github.obtarex.android.swipereveallayout

import kotlin.jvm.internal.Ref

internal class OnLayoutChildBoundsMessage(
    private val left: Ref.IntRef,
    private val top: Ref.IntRef,
    private val right: Ref.IntRef,
    private val bottom: Ref.IntRef
) : () -> String {
    override fun invoke(): String {
        return "onLayout: child.layout(l: ${left.element}, " +
            "t: ${top.element}, r: ${right.element}, b: ${bottom.element})"
    }
}
