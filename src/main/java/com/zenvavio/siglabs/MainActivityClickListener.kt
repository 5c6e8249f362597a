package com.zenvavio.siglabs

import android.view.View
import android.view.ViewGroup

/**
 * Action 0 presses back. Any other value removes the clicked Retry button's error banner, shows
 * the web view and reloads it.
 */
class MainActivityClickListener(private val activity: MainActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> activity.onBackPressedDispatcher.onBackPressed()
            else -> {
                // The banner is the button's parent, laid on the content root by showErrorBanner.
                val banner = view.parent as View
                (banner.parent as ViewGroup).removeView(banner)
                // Made visible before reload so the refreshed page can be seen.
                activity.webView.visibility = View.VISIBLE
                activity.webView.reload()
            }
        }
    }
}
