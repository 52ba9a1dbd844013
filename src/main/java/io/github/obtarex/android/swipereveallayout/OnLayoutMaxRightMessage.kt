/*
 * Lazily builds the onLayout log line reporting the given maxRight value.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnLayoutMaxRightMessage(private val maxRight: Int) : () -> String {
    override fun invoke() = "onLayout: maxRight = $maxRight"
}
