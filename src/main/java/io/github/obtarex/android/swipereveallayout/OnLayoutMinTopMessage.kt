/*
 * Lazily builds the onLayout log line reporting the given minTop value.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnLayoutMinTopMessage(private val minTop: Int) : () -> String {
    override fun invoke() = "onLayout: minTop = $minTop"
}
