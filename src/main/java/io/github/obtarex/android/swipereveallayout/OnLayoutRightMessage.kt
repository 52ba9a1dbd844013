/*
 * Lazily builds the onLayout log line reporting the given right coordinate.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnLayoutRightMessage(private val right: Int) : () -> String {
    override fun invoke() = "onLayout: right = $right"
}
