/*
 * Lazily builds the onLayout log line reporting the given top coordinate.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnLayoutTopMessage(private val top: Int) : () -> String {
    override fun invoke() = "onLayout: top = $top"
}
