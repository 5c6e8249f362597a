/*
 * Click handler for the coupon page. Action 0 closes the page, and any other value opens a fixed
 * coupon website through an ACTION_VIEW intent, leaving the choice of app to the system.
 */
package com.zenvavio.siglabs

import android.content.Intent
import android.net.Uri
import android.view.View

class CouponPageClickListener(private val activity: CouponPageActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> activity.finish()
            else -> {
                // Open the website in a browser
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://coupons.example/restaurant/")
                )
                activity.startActivity(intent)
            }
        }
    }
}
