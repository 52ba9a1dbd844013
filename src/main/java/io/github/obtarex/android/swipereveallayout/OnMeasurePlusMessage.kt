/*
 * Returns a fixed onMeasure separator of plus signs from one shared object.
 */
package io.github.obtarex.android.swipereveallayout

internal object OnMeasurePlusMessage : () -> String {
    override fun invoke() = "onMeasure: ++++++++++++++++++++++++++++++++++++++++++"
}
