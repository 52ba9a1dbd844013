/*
 * Returns a fixed onMeasure separator of dashes, the same string on every call.
 */
package io.github.obtarex.android.swipereveallayout

internal object OnMeasureDashEndMessage : () -> String {
    override fun invoke() = "onMeasure: ------------------------------------------"
}
