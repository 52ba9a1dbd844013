// Stands in for SwipeRevealLayout (not served): the last child (main view) slides left on a
// horizontal drag, revealing the first child (secondary view) laid at the right edge. Measuring and
// layout are traced with the first commit's message classes (tag SwipeRevealLayout, DEBUG).
package io.github.obtarex.android.swipereveallayout

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.customview.widget.ViewDragHelper
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * No XML attributes such as dragEdge or mode are read, so the main view always slides left. The
 * library takes these settings from the layout.
 */
class SwipeRevealLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {
    private var lockDrag = false
    private var opened = false
    /**
     * With fewer than two children there is no main view, so nothing can be dragged, opened or
     * closed. The library treats a lone child as the main view.
     */
    private val mainView get() = if (childCount >= 2) getChildAt(childCount - 1) else null
    private val secondaryView get() = if (childCount >= 2) getChildAt(0) else null
    private val revealWidth get() = secondaryView?.measuredWidth ?: 0

    private val dragHelper = ViewDragHelper.create(this, 1f, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int) = !lockDrag && child === mainView

        override fun getViewHorizontalDragRange(child: View) = revealWidth

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int) =
            left.coerceIn(paddingLeft - revealWidth, paddingLeft)

        override fun onViewReleased(child: View, xvel: Float, yvel: Float) {
            // Any leftward velocity opens and any rightward one closes, while the library needs a
            // minimum fling velocity. Otherwise the halfway point decides: with revealWidth 200
            // and paddingLeft 0, a release at left -120 with no velocity opens, since -120 < -100.
            opened = xvel < 0 || (xvel == 0f && child.left < paddingLeft - revealWidth / 2)
            settle(child)
        }
    })

    fun open(animate: Boolean) = move(true, animate)

    fun close(animate: Boolean) = move(false, animate)

    /**
     * This reflects the last open or close decision, so it stays true while a drag from closed is
     * under way. The library reports a dragging state there, and its isClosed gives false.
     */
    fun isClosed() = !opened

    fun setLockDrag(lock: Boolean) {
        lockDrag = lock
    }

    private fun move(open: Boolean, animate: Boolean) {
        opened = open
        val main = mainView ?: return
        if (animate && isLaidOut) {
            if (dragHelper.smoothSlideViewTo(main, openLeft(), main.top)) postOnAnimation(settler)
        } else {
            requestLayout()
        }
    }

    private fun openLeft() = paddingLeft - if (opened) revealWidth else 0

    private fun settle(child: View) {
        if (dragHelper.settleCapturedViewAt(openLeft(), child.top)) postOnAnimation(settler)
    }

    private val settler: Runnable = Runnable { if (dragHelper.continueSettling(true)) postOnAnimation(settler) }

    override fun onInterceptTouchEvent(ev: MotionEvent) = dragHelper.shouldInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        return true
    }

    private fun log(message: () -> String) =
        (if (Log.isLoggable(TAG, Log.DEBUG)) fun() { Log.d(TAG, message()) } else NoOpLog)()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        log(OnMeasureDashMessage)
        log(OnMeasureWidthModeMessage(widthMode))
        log(OnMeasureHeightModeMessage(heightMode))
        val desiredWidth = Ref.IntRef()
        val desiredHeight = Ref.IntRef()
        log(OnMeasureFindingLargestMessage)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            desiredWidth.element = max(desiredWidth.element, child.measuredWidth)
            desiredHeight.element = max(desiredHeight.element, child.measuredHeight)
            log(OnMeasureChildViewMessage(child))
            log(OnMeasureMeasuredWidthLogMessage(child.measuredWidth))
            log(OnMeasureMeasuredHeightLogMessage(child.measuredHeight))
            log(OnMeasureDesiredWidthMessage(desiredWidth))
        }
        log(OnMeasureLargestMessage)
        log(OnMeasureLargestDesiredWidthMessage(desiredWidth))
        log(OnMeasureLargestDesiredHeightMessage(desiredHeight))
        log(OnMeasurePlusMessage)
        log(OnMeasureChildrenMessage)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams
            // Children that match the parent take the largest child's size.
            child.measure(
                if (lp.width == LayoutParams.MATCH_PARENT) MeasureSpec.makeMeasureSpec(desiredWidth.element, MeasureSpec.EXACTLY)
                else MeasureSpec.makeMeasureSpec(child.measuredWidth, MeasureSpec.EXACTLY),
                if (lp.height == LayoutParams.MATCH_PARENT) MeasureSpec.makeMeasureSpec(desiredHeight.element, MeasureSpec.EXACTLY)
                else MeasureSpec.makeMeasureSpec(child.measuredHeight, MeasureSpec.EXACTLY)
            )
            desiredWidth.element = max(desiredWidth.element, child.measuredWidth)
            desiredHeight.element = max(desiredHeight.element, child.measuredHeight)
            log(OnMeasureChildMessage(child))
            log(OnMeasureChildDesiredWidthMessage(desiredWidth))
            log(OnMeasureChildDesiredHeightMessage(desiredHeight))
        }
        log(OnMeasureLongPlusMessage)
        log(OnMeasureWithPaddingMessage)
        desiredWidth.element += paddingLeft + paddingRight
        desiredHeight.element += paddingTop + paddingBottom
        log(OnMeasurePaddedDesiredWidthMessage(desiredWidth))
        log(OnMeasurePaddedDesiredHeightMessage(desiredHeight))
        log(OnMeasureAdjustedMessage)
        desiredWidth.element = resolveSize(max(desiredWidth.element, suggestedMinimumWidth), widthMeasureSpec)
        desiredHeight.element = resolveSize(max(desiredHeight.element, suggestedMinimumHeight), heightMeasureSpec)
        log(OnMeasureAdjustedDesiredWidthMessage(desiredWidth))
        log(OnMeasureAdjustedDesiredHeightMessage(desiredHeight))
        setMeasuredDimension(desiredWidth.element, desiredHeight.element)
        log(OnMeasureMeasuredWidthMessage(measuredWidth))
        log(OnMeasureMeasuredHeightMessage(measuredHeight))
        log(OnMeasureDashEndMessage)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        log(OnLayoutChangedMessage(changed))
        log(OnLayoutLeftMessage(l))
        log(OnLayoutTopMessage(t))
        log(OnLayoutRightMessage(r))
        log(OnLayoutBottomMessage(b))
        val minLeft = paddingLeft
        val maxRight = max(r - l - paddingRight, minLeft)
        val minTop = paddingTop
        val maxBottom = max(b - t - paddingBottom, minTop)
        log(OnLayoutMinLeftMessage(minLeft))
        log(OnLayoutMaxRightMessage(maxRight))
        log(OnLayoutMinTopMessage(minTop))
        log(OnLayoutMaxBottomMessage(maxBottom))
        val left = Ref.IntRef()
        val top = Ref.IntRef()
        val right = Ref.IntRef()
        val bottom = Ref.IntRef()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            left.element = when (child) {
                secondaryView -> maxRight - child.measuredWidth
                mainView -> openLeft()
                else -> minLeft
            }
            top.element = minTop
            right.element = left.element + child.measuredWidth
            bottom.element = min(top.element + child.measuredHeight, maxBottom)
            child.layout(left.element, top.element, right.element, bottom.element)
            log(OnLayoutChildBoundsMessage(left, top, right, bottom))
        }
    }

    private companion object {
        const val TAG = "SwipeRevealLayout"
    }
}
