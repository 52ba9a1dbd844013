/*
 * Returns a fixed onMeasure separator of plus signs, identical on every call.
 */
package io.github.obtarex.android.swipereveallayout

internal object OnMeasureLongPlusMessage : () -> String {
    override fun invoke() = "onMeasure: ++++++++++++++++++++++++++++++++++++++++++"
}
