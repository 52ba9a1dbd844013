/*
 * Lazily builds the onLayout log line stating whether the layout changed.
 */
package io.github.obtarex.android.swipereveallayout

internal class OnLayoutChangedMessage(private val changed: Boolean) : () -> String {
    override fun invoke() = "onLayout: changed = $changed"
}
