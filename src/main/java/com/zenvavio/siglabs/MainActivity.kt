package com.zenvavio.siglabs

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat

class MainActivity : AppCompatActivity() {

    /**
     * Hides the WebView and stacks a new banner on the content root; repeated errors add more
     * banners, and Retry removes its own banner, re-shows the WebView and reloads it.
     */
    private fun showErrorBanner(activity: MainActivity, message: String) {
        activity.webView.visibility = View.GONE
        val errorView = activity.layoutInflater.inflate(R.layout.dialog_error_banner, null)
        errorView.findViewById<Button>(R.id.buttonRetry).setOnClickListener(MainActivityClickListener(activity, 1))
        errorView.findViewById<TextView>(R.id.textViewErrorTitle).text = message
        activity.findViewById<ViewGroup>(android.R.id.content).addView(errorView)
    }

    lateinit var webView: WebView
    private var overlayShown = false
    private var overlayView: View? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101) {
            when (resultCode) {
                RESULT_OK -> {
                    val couponCode = data?.getStringExtra("SIGCOUPON_CODE")
                    if (!couponCode.isNullOrEmpty()) {
                        val intent = Intent(this, CouponPageActivity::class.java)
                        intent.putExtra("SIGCOUPON_CODE", couponCode)
                        startActivity(intent)
                    } else {
                        Toast.makeText(this, "No valid coupon found.", Toast.LENGTH_SHORT).show()
                    }
                }

                RESULT_CANCELED -> {
                    Toast.makeText(this, "Scan canceled. Try again.", Toast.LENGTH_SHORT).show()
                }

                else -> {
                    Log.w("MainActivity", "Unexpected result code: $resultCode")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener(MainActivityClickListener(this, 0))

        webView = findViewById(R.id.webView)

        // Together with LOAD_NO_CACHE below, every page is fetched fresh from the network.
        webView.clearCache(true) // Clear any cached content

        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                val errorCode = error?.errorCode
                val errorMessage = when (errorCode) {
                    ERROR_HOST_LOOKUP -> "Host not found. Please check your internet connection."
                    ERROR_TIMEOUT -> "Connection timed out."
                    ERROR_UNKNOWN -> "Unknown error occurred: ${error?.description}".also {
                        Log.e(
                            "WebViewError", it
                        )
                    }

                    else -> "Something went wrong."
                }
                // ERROR_UNKNOWN is only logged and a failed sub-resource shows no banner, so the
                // page stays visible for those errors.
                if (request?.isForMainFrame == true && error?.errorCode != ERROR_UNKNOWN) { // Avoid double-handling unknown errors
                    showErrorBanner(this@MainActivity, errorMessage)
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?, request: WebResourceRequest?
            ): Boolean {
                // A null request has no https URL and is blocked; its URL shows as "null".
                val url = request?.url.toString()
                val allowedHost = "restaurant-site.example"

                // Returning true cancels navigation, so any link that is not https on that exact
                // host is stopped inside the WebView and is never opened elsewhere.
                return if (request?.url?.scheme != "https" || request.url.host != allowedHost) {
                    AlertDialog.Builder(this@MainActivity).setTitle("Blocked URL")
                        .setMessage("This URL is not trusted: $url")
                        .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }.show()
                    true
                } else {
                    false
                }
            }

            // Older callback still invoked on API levels below 23; it shows the raw description
            // instead of the mapped messages.
            @Deprecated("Deprecated in API level 23")
            override fun onReceivedError(
                view: WebView?, errorCode: Int, description: String?, failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                val errorMessage = "Error: $description"
                showErrorBanner(this@MainActivity, errorMessage)
            }

        }

        // Configure WebSettings
        val webSettings = webView.settings
        webSettings.apply {
            javaScriptEnabled = true // Enable JavaScript
            domStorageEnabled = true // Enable DOM storage
            cacheMode = WebSettings.LOAD_NO_CACHE // Always load from the network, bypassing the cache
            mixedContentMode =
                WebSettings.MIXED_CONTENT_NEVER_ALLOW // Block HTTP content on HTTPS pages
            allowFileAccess = false // Disable file access
            allowContentAccess = false // Disable content access
        }

        // Load the initial URL
        webView.loadUrl("https://restaurant-site.example/restaurant/")

        // Initialize SharedPreferences to track first launch
        val sharedPreferences = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val isFirstLaunch = sharedPreferences.getBoolean("isFirstLaunch", true)
        // The flag is cleared only when Agree is tapped, so the notice shows again until it is
        // agreed to.
        if (isFirstLaunch) {
            val htmlText = getString(R.string.privacy_policy_text)
            AlertDialog.Builder(this).setTitle("Privacy Policy")
                .setMessage(HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton("Agree") { dialog, _ ->
                    // Set isFirstLaunch to false so the notice is shown only once
                    sharedPreferences.edit().putBoolean("isFirstLaunch", false).apply()
                    dialog.dismiss()
                }.setCancelable(false).show()
        }

        // back button
        onBackPressedDispatcher.addCallback(this, object :
            OnBackPressedCallback(true) {  // 'true' means it will handle back presses
            // With the callback always enabled, back navigates WebView history first and finishes
            // the activity only when history is empty.
            override fun handleOnBackPressed() {
                // Check if the WebView has a page to go back to
                if (webView.canGoBack()) {
                    Log.d("BackButton", "Navigating back within WebView")
                    webView.goBack()  // Go back in WebView history
                } else {
                    Log.d("BackButton", "Exiting activity")
                    finish()  // No page in WebView history, so exit the activity
                }
            }
        })

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

        // Get the search menu item
        val searchItem = menu?.findItem(R.id.action_search)
        val searchView = searchItem?.actionView as? SearchView

        // Set a hint for the search bar
        searchView?.queryHint = "Search here..."

        // Set up query listener
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (!query.isNullOrEmpty()) {
                    searchPage(query)
                }
                // Returning true consumes the submit, so an empty query does nothing.
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Builds a separate search dialog; an empty query leaves the dialog open.
            R.id.action_search -> {
                // Inflate custom layout
                val inflater = layoutInflater
                val dialogView = inflater.inflate(R.layout.search_dialog, null)
                val searchEditText = dialogView.findViewById<EditText>(R.id.search_edit)
                val searchButton = dialogView.findViewById<Button>(R.id.search_button)

                // Create the dialog
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Search")
                builder.setView(dialogView)
                builder.setCancelable(true)
                val dialog = builder.create()

                // Set search functionality
                searchButton.setOnClickListener(SearchDialogClickListener(searchEditText, this, dialog))

                // Show dialog
                dialog.show()
                true
            }

            R.id.action_reload -> {
                webView.reload()
                true
            }

            // The overlay is created once and kept; later taps only toggle alpha between 0 and
            // 0.5.
            R.id.action_darkmode -> {
                if (overlayView == null) {
                    // Create overlay view
                    overlayView = View(this).apply {
                        setBackgroundColor(android.graphics.Color.BLACK)
                        this.alpha = 0f
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // Prevent clicks from passing through
                        setOnTouchListener { v, _ ->
                            if (alpha == 0.5f) {
                                // While dimmed, the overlay consumes touches so the page beneath
                                // cannot be used; at alpha 0 touches pass through to the WebView.
                                v.performClick()
                                return@setOnTouchListener true
                            }
                            false
                        }
                    }
                    // Laid over the WebView alone, so the toolbar and its menu stay reachable.
                    (webView.parent as ViewGroup).addView(overlayView)
                }
                // Toggle the overlay's alpha
                overlayShown = !overlayShown
                overlayView?.alpha = if (overlayShown) 0.5f else 0f
                true
            }

            R.id.action_about -> {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setTitle("About")
                dialogBuilder.setMessage("(c) 2024 Riverside Farmstead APP - demoapp v15.10 - STABLE - John Sample ACME STUDIO \nPatch 1-7: Nov-Dec '24 security fixes googleplay compliance, latest Android,GUI errorhandling // Patch 10: Jan '25  search functionality,policy,dark mode,QR coupon system,performance tweaks.")
                val positiveButtonClickListener = DialogInterface.OnClickListener { _, _ ->
                    // OK button clicked, close the dialog
                }
                dialogBuilder.setPositiveButton("OK", positiveButtonClickListener)
                dialogBuilder.show()
                true
            }

            R.id.action_privacy_policy -> {
                val intent = Intent(this, PrivacyPolicyActivity::class.java)
                startActivity(intent)
                true
            }

            R.id.action_scanner -> {
                val intent = Intent(this, QRCodeScannerActivity::class.java)
                // Request code 101 must match the check in onActivityResult, which then forwards
                // the scanned code to CouponPageActivity.
                startActivityForResult(intent, 101)
                true
            }

            R.id.action_coupons -> {
                val intent = Intent(this, CouponPageActivity::class.java)
                // This flag makes CouponPageActivity skip validation and saving and show only the
                // stored list.
                intent.putExtra("VIEW_SAVED_COUPONS", true) // Show the saved coupons list
                startActivity(intent)
                true
            }

            R.id.action_licensing -> {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setTitle("License")
                dialogBuilder.setMessage("(c) 2024 demoapp v15.10 All rights reserved. This software is protected by copyright law. Unauthorized use, copying, modification, or redistribution is strictly prohibited without the express written permission of ACME Studio. All rights not expressly granted are reserved.")
                val positiveButtonClickListener = DialogInterface.OnClickListener { _, _ ->
                    // OK button clicked, close the dialog
                }
                dialogBuilder.setPositiveButton("I agree", positiveButtonClickListener)
                dialogBuilder.show()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    fun searchPage(query: String) {
        // Matches are found asynchronously; the delayed findNext hopes they are ready, and with no
        // matches yet it moves nowhere.
        webView.findAllAsync(query)

        // Add a slight delay before navigating to the next result
        Handler(Looper.getMainLooper()).postDelayed({
            webView.findNext(true)
        }, 300) // 300ms delay
    }
}
