/*
 * Lazily builds the onLayout log line reporting the given left coordinate.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnLayoutLeftMessage(private val left: Int) : () -> String {
    override fun invoke() = "onLayout: left = $left"
}
