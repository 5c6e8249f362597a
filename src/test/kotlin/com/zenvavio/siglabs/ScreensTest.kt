/*
 * Checks the smaller screens one by one: the privacy policy, the coupon page, the timed loading
 * screen and the enterprise screen. couponPage builds CouponPageActivity from an intent carrying
 * the code under SIGCOUPON_CODE. Several pages built in one test share the Coupons preferences,
 * which Robolectric clears between tests.
 */
package com.zenvavio.siglabs

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * A null code is put as a null extra, so the page sees the key with no value.
     */
    private fun couponPage(code: String?) = Robolectric.buildActivity(
        CouponPageActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CouponPageActivity::class.java).putExtra("SIGCOUPON_CODE", code)
    ).setup().get()

    private fun title(page: CouponPageActivity) = page.findViewById<TextView>(R.id.textViewCouponTitle).text.toString()

    @Test
    fun privacyPolicyShowsTextAndOkCloses() {
        val activity = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        assertTrue(activity.findViewById<TextView>(R.id.privacyPolicyTextView).text.contains("camera is used only to scan"))
        activity.findViewById<Button>(R.id.privacyButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun couponPageSavesKnownCodeAndListsIt() {
        val page = couponPage("SIGCOUPON_DISCOUNT10")
        assertEquals("One per Customer! Your Coupon: 10% Discount", title(page))
        assertEquals("10% Discount saved successfully!", ShadowToast.getTextOfLatestToast())
        val prefs = page.getSharedPreferences("Coupons", Context.MODE_PRIVATE)
        // The set holds the code itself, while the list shows its display name.
        assertEquals(setOf("SIGCOUPON_DISCOUNT10"), prefs.getStringSet("COUPONS", null))
        assertEquals("10% Discount", page.findViewById<ListView>(R.id.savedCouponsListView).adapter.getItem(0))

        page.findViewById<TextView>(R.id.textViewInformation4).performClick()
        // The information link starts an activity whose data is the labs site.
        assertEquals("https://labs-site.example", shadowOf(page).nextStartedActivity.data.toString())
        page.findViewById<Button>(R.id.buttonClose).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun couponPageRejectsUnknownCodesAndSavesOnce() {
        // A code of the right form that is not among the known ones is rejected.
        assertEquals("Invalid or missing coupon code.", title(couponPage("SIGCOUPON_DISCOUNT99")))

        couponPage("SIGCOUPON_DISCOUNT5")
        // The second page sees the first one's save, so it toasts instead of adding a duplicate to
        // the set.
        val again = couponPage("SIGCOUPON_DISCOUNT5")
        assertEquals("This coupon is already saved.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, again.getSharedPreferences("Coupons", Context.MODE_PRIVATE).getStringSet("COUPONS", null)!!.size)
    }

    @Test
    fun loadingScreenClosesAfterThreeSeconds() {
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        // Advancing the clock by 3000 ms runs the screen's delayed close.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun enterpriseScreenShowsItsLayout() {
        val activity = Robolectric.buildActivity(EnterpriseActivity::class.java).setup().get()
        // The content root holds just the inflated layout.
        assertEquals(1, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
    }
}
