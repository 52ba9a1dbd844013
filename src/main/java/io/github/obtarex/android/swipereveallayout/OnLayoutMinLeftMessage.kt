/*
 * Lazily builds the onLayout log line reporting the given minLeft value.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnLayoutMinLeftMessage(private val minLeft: Int) : () -> String {
    override fun invoke() = "onLayout: minLeft = $minLeft"
}
