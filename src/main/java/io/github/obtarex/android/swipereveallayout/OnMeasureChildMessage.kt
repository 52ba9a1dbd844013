/*
 * Builds an indented onMeasure line naming the child through its toString.
 */
package io.github.obtarex.android.swipereveallayout

import android.view.View

internal class OnMeasureChildMessage(private val child: View) : () -> String {
    override fun invoke() = "onMeasure:     child = $child"
}
