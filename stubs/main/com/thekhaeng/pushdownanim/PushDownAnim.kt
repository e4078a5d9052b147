// Stand-in for PushDownAnim (com.thekhaeng.pushdownanim.PushDownAnim): makes views shrink slightly while pressed.
// setPushDownAnimTo(views) sets a touch listener that scales each view to 97% on press and back on release; it
// consumes no event, so the views' own click listeners still fire.
package com.thekhaeng.pushdownanim

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

class PushDownAnim private constructor(private val views: List<View>) {

    @SuppressLint("ClickableViewAccessibility")
    private fun attach() {
        for (view in views) {
            view.setOnTouchListener { v, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> v.animate().scaleX(SCALE).scaleY(SCALE).setDuration(DURATION).start()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start()
                }
                false
            }
        }
    }

    companion object {
        private const val SCALE = 0.97f
        private const val DURATION = 50L

        @JvmStatic
        fun setPushDownAnimTo(vararg views: View?): PushDownAnim =
            PushDownAnim(views.filterNotNull()).also { it.attach() }
    }
}
