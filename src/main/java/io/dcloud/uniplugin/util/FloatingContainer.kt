/*
 * A FrameLayout that holds a single content view and an optional OperateMaskPanel overlay, and
 * slides itself sideways toward a screen edge. The mask is added on top the first time it is shown
 * and is sized to the container's measured size. showMaskAndDockEdge and tranWithOperateMask move
 * the container through translationX and show the mask, while hideMaskAndSlideShow hides the mask
 * and animates back to zero. Until setOperateMask supplies a panel, the mask calls do nothing and
 * only the movement happens.
 */
package io.dcloud.uniplugin.util

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class FloatingContainer : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var operateMask: OperateMaskPanel? = null

    /**
     * If the view is already a child here, nothing changes. Otherwise it is detached from its old
     * parent first, because addView rejects a view that still has a parent, and every current
     * child is dropped, including an added mask.
     */
    fun addContent(view: View) {
        val parent = view.parent
        if (parent !== this) {
            if (parent is ViewGroup) {
                parent.removeView(view)
            }
            if (childCount != 0) {
                removeAllViews()
            }
            addView(view, 0)
        }
    }

    fun showMaskAndDockEdge(isRightSide: Boolean) {
        showOperateMask()
        operateMask?.updatePanel(isRightSide, false)
        dockEdge(isRightSide)
    }

    fun tranWithOperateMask(isRightSide: Boolean, offset: Int) {
        if (offset > 0) {
            // offset is in pixels: an offset of 30 on the left side gives translationX -30, which
            // pushes the content past the left edge.
            translationX = if (isRightSide) offset.toFloat() else -offset.toFloat()
            showOperateMask()
            operateMask?.updatePanel(isRightSide, true)
        } else {
            translationX = 0f
            hideOperateMask()
        }
    }

    private fun showOperateMask() {
        operateMask?.let { mask ->
            mask.layoutParams = LayoutParams(measuredWidth, measuredHeight)
            if (mask.parent == null) {
                addView(mask)
            }
            mask.visibility = View.VISIBLE
        }
    }

    private fun dockEdge(isRightSide: Boolean) {
        // This leaves 28% of the width on screen. A width of 200 docked right gives translationX
        // 144.
        animate().translationX(if (isRightSide) measuredWidth * 0.72f else
            -measuredWidth * 0.72f)
            .setUpdateListener(null)
            .start()
    }

    fun hideMaskAndSlideShow(listener: ValueAnimator.AnimatorUpdateListener? = null) {
        hideOperateMask()
        val animator = animate().translationX(0f)
        animator.setUpdateListener(listener)
        animator.duration = 200
        // Both listeners are cleared on end or cancel. The view's shared animator would otherwise
        // keep them for later animations such as dockEdge, which resets only the update listener.
        animator.setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                animator.setUpdateListener(null)
                animator.setListener(null)
            }

            override fun onAnimationCancel(animation: Animator) {
                animator.setUpdateListener(null)
                animator.setListener(null)
            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        animator.start()
    }

    private fun hideOperateMask() {
        operateMask?.let { mask ->
            if (mask.visibility == View.VISIBLE) {
                mask.visibility = View.GONE
            }
        }
    }

    fun isOperateMaskShown(): Boolean {
        // isShown is true only while the mask and all its ancestors are visible and attached to a
        // window.
        return operateMask?.isShown ?: false

    }

    fun getOperateMask(): OperateMaskPanel? {
        return operateMask
    }

    fun setOperateMask(operateMask: OperateMaskPanel?) {
        this.operateMask = operateMask
    }
}
