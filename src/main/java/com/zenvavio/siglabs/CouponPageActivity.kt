/*
 * Checks a coupon code from the launching intent against a fixed table, adds it to a string set in
 * private preferences, and lists every saved coupon. When launched with VIEW_SAVED_COUPONS, it
 * skips the check and only lists. showSavedCoupons reads the same preferences file and key that
 * onCreate writes, so the two must stay in step. The close button and the info texts are set up
 * after either path.
 */
package com.zenvavio.siglabs

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri

class CouponPageActivity : AppCompatActivity() {

    /**
     * Only codes that are keys here can be saved. A stored code later dropped from this map
     * vanishes from the list but stays in preferences.
     */
    private val couponNames = mapOf(
        "SIGCOUPON_DISCOUNT10" to "10% Discount",
        "SIGCOUPON_DISCOUNT5" to "5% Discount",
        "SIGCOUPON_DISCOUNT4" to "4% Discount",
        "SIGCOUPON_DISCOUNT15" to "15% Discount",
        "SIGCOUPON_DISCOUNT8" to "8% Discount",
        "SIGCOUPON_DISCOUNT6" to "6% Discount",
        "SIGCOUPON_DISCOUNT11" to "11% Discount",
        "SIGCOUPON_DISCOUNT12" to "12% Discount",
        "SIGCOUPON_DISCOUNT7" to "7% Discount"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_page)

        // Defaults to false, so an intent without this extra takes the scan path below.
        val isViewSavedCoupons = intent.getBooleanExtra("VIEW_SAVED_COUPONS", false)
        if (isViewSavedCoupons) {
            showSavedCoupons()
        } else {
            val couponCode = intent.getStringExtra("SIGCOUPON_CODE")
            val couponTitle = findViewById<TextView>(R.id.textViewCouponTitle)

            // A null, empty or unknown code stops here. The title and a toast report it, nothing
            // is saved or listed, and the list view stays empty.
            if (couponCode.isNullOrEmpty() || !couponNames.containsKey(couponCode)) {
                couponTitle.text = "Invalid or missing coupon code."
                Toast.makeText(this, "No valid coupon was provided.", Toast.LENGTH_SHORT).show()
            } else {
                couponTitle.text = "One per Customer! Your Coupon: ${couponNames[couponCode]}"
                val sharedPreferences = getSharedPreferences("Coupons", MODE_PRIVATE)
                // The stored set is copied into a new mutable set before adding. The set returned
                // by preferences is not changed in place, and putStringSet gets a fresh instance.
                val savedCoupons = sharedPreferences.getStringSet("COUPONS", mutableSetOf())
                    ?.toMutableSet() ?: mutableSetOf()

                // A duplicate scan leaves preferences untouched and only shows a toast. The list
                // is shown either way.
                if (!savedCoupons.contains(couponCode)) {
                    savedCoupons.add(couponCode)
                    // apply writes to disk later, but the in-memory preferences already hold the
                    // new set, so showSavedCoupons just below sees it.
                    sharedPreferences.edit().putStringSet("COUPONS", savedCoupons).apply()
                    Toast.makeText(
                        this, "${couponNames[couponCode]} saved successfully!", Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(this, "This coupon is already saved.", Toast.LENGTH_SHORT)
                        .show()
                }
                Log.d("CouponDebug", "Saved Coupons: $savedCoupons")
                showSavedCoupons()
            }
        }

        // Set up after either branch, so both the list view and the single-coupon view can be
        // closed.
        findViewById<Button>(R.id.buttonClose).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.textViewInformation2).text =
            "Show this coupon at our store to get amazing discounts!"
        findViewById<TextView>(R.id.textViewInformation3).text = "Physical Store: Coming Soon!"
        findViewById<TextView>(R.id.textViewInformation4).setOnClickListener() {
            val url = "https://labs-site.example"
            // Opens the fixed link with an ACTION_VIEW intent, leaving it to whichever app handles
            // that URI.
            val intent = Intent(Intent.ACTION_VIEW, url.toUri())
            startActivity(intent)
        }

        findViewById<TextView>(R.id.textViewInformation1).text =
            "Keep an eye out for more QR codes in our shop and discover new promotions! You may use each coupon once."
    }

    private fun showSavedCoupons() {
        val savedCouponsListView = findViewById<ListView>(R.id.savedCouponsListView)
        val sharedPreferences = getSharedPreferences("Coupons", MODE_PRIVATE)
        val savedCoupons = sharedPreferences.getStringSet("COUPONS", mutableSetOf()) ?: mutableSetOf()

        // The local list shadows the field. mapNotNull turns codes into names and drops codes with
        // no name. For example, {SIGCOUPON_DISCOUNT10, SIGCOUPON_DISCOUNT5} gives "10% Discount"
        // and "5% Discount", in the set's iteration order.
        val couponNames = savedCoupons.mapNotNull { couponCode ->
            couponNames[couponCode]
        }

        if (couponNames.isEmpty()) {
            Log.d("CouponDebug", "No coupons to display.")
        } else {
            Log.d("CouponDebug", "Coupons to display: $couponNames")
        }

        // An empty list still gets an adapter, which leaves the list view blank.
        val adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1, couponNames
        )
        savedCouponsListView.adapter = adapter
    }

}
