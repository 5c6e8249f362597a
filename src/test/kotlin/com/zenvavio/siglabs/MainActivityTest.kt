/*
 * Exercises MainActivity through its views, menu and WebViewClient, with Robolectric shadows in
 * place of the platform. Each test gets a fresh activity from the field initializer. Robolectric
 * also gives each test a fresh application, so preferences start empty and the first-launch
 * privacy dialog appears at creation. The helpers fetch the client MainActivity installed on its
 * WebView, feed it requests and load errors directly, then read back banners, dialogs, toasts and
 * shadow counters.
 */
package com.zenvavio.siglabs

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Records find-in-page, which Robolectric's WebView does not. */
@Implements(WebView::class)
class FindRecordingWebView : ShadowWebView() {
    /**
     * The last term passed to findAllAsync; null until a search runs.
     */
    var findQuery: String? = null

    @Implementation
    fun findAllAsync(find: String) {
        findQuery = find
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FindRecordingWebView::class])
class MainActivityTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own activity, already
     * created, started and resumed by setup().
     */
    private val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * alertTitle is the title view inside AppCompat's alert layout; the !! fails the test when the
     * dialog has none.
     */
    private fun title(dialog: AlertDialog) =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun client(): WebViewClient = shadowOf(main.webView).webViewClient

    /**
     * Only the URL and the main-frame flag vary; the other members describe a plain user-initiated
     * GET.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Calls the error callback that takes a WebResourceError, always for a site URL, so the tests
     * vary only the code and the frame flag.
     */
    private fun loadError(code: Int, mainFrame: Boolean = true) =
        client().onReceivedError(main.webView, request("https://restaurant-site.example/", mainFrame),
        object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "failed"
        })

    /**
     * Each banner is added as a further child of the content root, so this yields one title per
     * banner in the order they were added. Children without that title view drop out through
     * mapNotNull.
     */
    private fun bannerTexts(): List<String> {
        val content = main.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).mapNotNull {
            content.getChildAt(it).findViewById<TextView>(R.id.textViewErrorTitle)?.text?.toString()
        }
    }

    @Test
    fun mainScreenHasToolbarAndConfiguredWebView() {
        assertNotNull(main.supportActionBar)
        val settings = main.webView.settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)
        assertEquals("https://restaurant-site.example/restaurant/", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun privacyPolicyShowsOnlyOnFirstLaunch() {
        // The privacy dialog shown at creation is the latest dialog here.
        val dialog = latestDialog()
        assertEquals("Privacy Policy", title(dialog))
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("camera"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The button's listener runs through the main looper, so it must idle before the flag is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getBoolean("isFirstLaunch", true))

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // getShownDialogs counts every dialog shown in this test, so a second launch with the flag
        // saved must show none.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun linkFilterAllowsSiteAndBlocksOtherUrls() {
        // false lets the WebView load the page itself; true means the app handled the URL and the
        // load stops.
        assertFalse(client().shouldOverrideUrlLoading(main.webView, request("https://restaurant-site.example/menu")))

        assertTrue(client().shouldOverrideUrlLoading(main.webView, request("https://elsewhere.example/")))
        assertEquals("Blocked URL", title(latestDialog()))
        // A host that only begins with the site's host must also be blocked.
        assertTrue(client().shouldOverrideUrlLoading(main.webView, request("https://restaurant-site.example.elsewhere.example/")))
    }

    @Test
    fun loadErrorShowsBannerAndRetryReloads() {
        loadError(WebViewClient.ERROR_HOST_LOOKUP)
        assertEquals(listOf("Host not found. Please check your internet connection."), bannerTexts())
        assertEquals(android.view.View.GONE, main.webView.visibility)

        main.findViewById<Button>(R.id.buttonRetry).performClick()
        assertEquals(android.view.View.VISIBLE, main.webView.visibility)
        assertEquals(emptyList<String>(), bannerTexts())
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
    }

    @Test
    fun loadErrorsMapToMessagesAndUnknownOrSubresourceErrorsShowNoBanner() {
        // ERROR_UNKNOWN and any error outside the main frame give no banner and keep the WebView
        // visible.
        loadError(WebViewClient.ERROR_UNKNOWN)
        loadError(WebViewClient.ERROR_HOST_LOOKUP, mainFrame = false)
        assertEquals(emptyList<String>(), bannerTexts())
        assertEquals(android.view.View.VISIBLE, main.webView.visibility)
        loadError(WebViewClient.ERROR_TIMEOUT)
        loadError(WebViewClient.ERROR_CONNECT)
        // Banners stack rather than replace each other; ERROR_CONNECT has no message of its own
        // and gets the generic one.
        assertEquals(listOf("Connection timed out.", "Something went wrong."), bannerTexts())
    }

    @Test
    fun backWalksHistoryThenFinishesFromToolbar() {
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // The navigation icon is the toolbar's only ImageButton child; single() fails if that
        // changes.
        val navigation = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single()
        shadowOf(main.webView).setCanGoBack(true)
        // With history available, the icon goes back in the WebView and leaves the activity open.
        navigation.performClick()
        assertEquals(1, shadowOf(main.webView).goBackInvocations)
        assertFalse(main.isFinishing)

        shadowOf(main.webView).setCanGoBack(false)
        navigation.performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun searchDialogFindsTermAndRejectsEmptyOne() {
        shadowOf(main).clickMenuItem(R.id.action_search)
        val dialog = latestDialog()
        val button = dialog.findViewById<Button>(R.id.search_button)!!
        button.performClick()
        assertEquals("Please enter a search term.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        // Surrounding spaces are trimmed before the search runs, and a valid term closes the
        // dialog.
        dialog.findViewById<EditText>(R.id.search_edit)!!.setText("  pasta ")
        button.performClick()
        assertFalse(dialog.isShowing)
        assertEquals("pasta", Shadow.extract<FindRecordingWebView>(main.webView).findQuery)

        val searchView = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // Passing true submits the query, so the toolbar's SearchView runs the same find-in-page.
        searchView.setQuery("soup", true)
        assertEquals("soup", Shadow.extract<FindRecordingWebView>(main.webView).findQuery)
    }

    @Test
    fun reloadMenuReloadsPage() {
        shadowOf(main).clickMenuItem(R.id.action_reload)
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
    }

    @Test
    fun darkModeTogglesDimmingOverlayBelowToolbar() {
        shadowOf(main).clickMenuItem(R.id.action_darkmode)
        val parent = main.webView.parent as ViewGroup
        // The overlay is the last child of the WebView's parent; alpha 0.5 dims the page and 0
        // turns dimming off while the view stays in place.
        val overlay = parent.getChildAt(parent.childCount - 1)
        assertEquals(0.5f, overlay.alpha)
        // Positions are known only after a layout pass, which idling the looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        val overlayAt = IntArray(2).also { overlay.getLocationInWindow(it) }
        val toolbarAt = IntArray(2).also { toolbar.getLocationInWindow(it) }
        assertTrue(toolbar.height > 0)
        // The overlay's top must sit at the toolbar's bottom edge, so the toolbar itself is not
        // dimmed.
        assertEquals(toolbarAt[1] + toolbar.height, overlayAt[1])
        shadowOf(main).clickMenuItem(R.id.action_darkmode)
        assertEquals(0f, overlay.alpha)
    }

    @Test
    fun aboutAndLicenseShowTheirDialogs() {
        shadowOf(main).clickMenuItem(R.id.action_about)
        assertEquals("About", title(latestDialog()))
        shadowOf(main).clickMenuItem(R.id.action_licensing)
        assertEquals("License", title(latestDialog()))
    }

    @Test
    fun menuOpensPrivacyPolicyAndSavedCoupons() {
        shadowOf(main).clickMenuItem(R.id.action_privacy_policy)
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // commit writes synchronously, so the coupon page built next reads the saved set, listing
        // each code by its display name.
        main.getSharedPreferences("Coupons", Context.MODE_PRIVATE).edit()
            .putStringSet("COUPONS", setOf("SIGCOUPON_DISCOUNT5")).commit()
        shadowOf(main).clickMenuItem(R.id.action_coupons)
        val coupons = Robolectric.buildActivity(CouponPageActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = coupons.findViewById<android.widget.ListView>(R.id.savedCouponsListView)
        assertEquals("5% Discount", list.adapter.getItem(0))
    }

    @Test
    fun cancelledScanIsToasted() {
        shadowOf(main).clickMenuItem(R.id.action_scanner)
        // The scanner is started for a result with request code 101, and the cancellation comes
        // back through receiveResult.
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(101, scan.requestCode)
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Scan canceled. Try again.", ShadowToast.getTextOfLatestToast())
    }
}
