/*
 * Returns the fixed onMeasure header introducing the values once padding is included.
 */
package io.github.obtarex.android.swipereveallayout

internal object OnMeasureWithPaddingMessage : () -> String {
    override fun invoke() = "onMeasure:     With padding:"
}
