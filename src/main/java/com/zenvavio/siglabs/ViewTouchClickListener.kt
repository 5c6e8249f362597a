/*
 * Turns each finger lift on a view into a click on targetView; returning false lets the touched
 * view still handle the touch.
 */
package com.zenvavio.siglabs

import android.view.MotionEvent
import android.view.View

class ViewTouchClickListener(private val targetView: View) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            targetView.performClick()
        }
        return false
    }
}
