/*
 * Returns the fixed onMeasure line announcing that children are measured from the largest.
 */
package io.github.obtarex.android.swipereveallayout

internal object OnMeasureChildrenMessage : () -> String {
    override fun invoke() = "onMeasure: Measuring children based on largest child..."
}
