/*
 * Returns a fixed onMeasure separator of dashes from a single shared object.
 */
package io.github.obtarex.android.swipereveallayout

internal object OnMeasureDashMessage : () -> String {
    override fun invoke() = "onMeasure: ------------------------------------------"
}
