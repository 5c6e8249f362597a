package com.zenvavio.siglabs

import android.view.View

/**
 * Action 0 presses back. Any other value shows the web view and reloads it.
 */
class MainActivityClickListener(private val activity: MainActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> activity.onBackPressedDispatcher.onBackPressed()
            else -> {
                // Made visible before reload so the refreshed page can be seen.
                activity.webView.visibility = View.VISIBLE
                activity.webView.reload()
            }
        }
    }
}
