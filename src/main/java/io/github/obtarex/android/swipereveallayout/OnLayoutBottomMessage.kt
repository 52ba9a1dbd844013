/*
 * Lazily builds the onLayout log line reporting the given bottom coordinate.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnLayoutBottomMessage(private val bottom: Int) : () -> String {
    override fun invoke() = "onLayout: bottom = $bottom"
}
