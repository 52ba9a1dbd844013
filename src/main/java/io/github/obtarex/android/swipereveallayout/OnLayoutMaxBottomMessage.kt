/*
 * Lazily builds the onLayout log line reporting the given maxBottom value.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnLayoutMaxBottomMessage(private val maxBottom: Int) : () -> String {
    override fun invoke() = "onLayout: maxBottom = $maxBottom"
}
