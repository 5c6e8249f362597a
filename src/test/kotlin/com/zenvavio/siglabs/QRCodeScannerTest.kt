/*
 * Runs QRCodeScannerActivity against a camera provider that reads each frame from the image file
 * named by the system property stubs.camera.image, which cameraSees writes. Frames reach the
 * activity's analyzer on its executor, so the scan tests poll the main looper in real time through
 * waitFor. The permission tests deny the camera and walk the dialogs that follow through press.
 * tearDown shuts the scanner down and clears the property, so no frame loop or picture carries
 * into the next test.
 */
package com.zenvavio.siglabs

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class QRCodeScannerTest {

    /**
     * Kept so tearDown can stop and destroy the activity, which stops frames from a camera bound
     * to its lifecycle.
     */
    private var scanner: ActivityController<QRCodeScannerActivity>? = null

    @After
    fun tearDown() {
        // Null when a test built its activities itself.
        scanner?.pause()?.stop()?.destroy()
        System.clearProperty("stubs.camera.image")
    }

    /** Points the stand-in camera at a picture: a QR code of [text], or a blank page. */
    private fun cameraSees(text: String?) {
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300) }
        // Dark modules are drawn black and everything else white; with no text the picture is
        // blank white.
        for (x in 0 until 300) for (y in 0 until 300) image.setRGB(x, y, if (matrix?.get(x, y) == true) 0 else 0xffffff)
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        System.setProperty("stubs.camera.image", file.path)
    }

    /** Idles the main looper in real time until [done] or 8 s have passed. */
    private fun waitFor(done: () -> Boolean) {
        // The loop gives up silently at the deadline, so the assertions that follow report a frame
        // that never arrived.
        val deadline = System.currentTimeMillis() + 8000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // The pause lets the executor thread, which sleeps between frames, get ahead.
            Thread.sleep(50)
        }
    }

    private fun startScanner(granted: Boolean): QRCodeScannerActivity {
        // Without the grant, the activity asks for the camera, and deny answers that request.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(QRCodeScannerActivity::class.java).also { scanner = it }.setup().get()
    }

    private fun deny(activity: QRCodeScannerActivity): AlertDialog {
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Drops activities already started so the next read shows only what the denial leads to.
        shadowOf(activity).clearNextStartedActivities()
        // The denial is delivered by calling the callback directly with request code 100.
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Presses a dialog button; AlertDialog hands the click on through the main looper. */
    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scannedCodeIsSavedAndOpensCouponPage() {
        cameraSees("SIGCOUPON_DISCOUNT10")
        val activity = startScanner(granted = true)
        // Decoding happens off the main thread, so this waits until the coupon page has been
        // started.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CouponPageActivity::class.java.name, next.component?.className)
        assertEquals("SIGCOUPON_DISCOUNT10", next.getStringExtra("SIGCOUPON_CODE"))
        assertEquals("QR Code saved!", ShadowToast.getTextOfLatestToast())
        // Only the stored value is checked; the key it is saved under is left open.
        assertTrue(activity.getSharedPreferences("Coupons", Context.MODE_PRIVATE).all.containsValue("SIGCOUPON_DISCOUNT10"))
    }

    @Test
    fun pictureWithoutCodeIsToasted() {
        cameraSees(null)
        startScanner(granted = true)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No QR Code detected. Try again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deniedPermissionOffersSettings() {
        val activity = startScanner(granted = false)
        val dialog = deny(activity)
        press(dialog, DialogInterface.BUTTON_POSITIVE)

        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The data URI names this app's package, so the settings screen opens on its details.
        assertEquals("package:com.zenvavio.siglabs", settings.data.toString())
    }

    @Test
    fun manualEntryHandsCodeToMainActivity() {
        // An empty code takes the same path to MainActivity and must be turned away there with a
        // toast.
        for (code in listOf("SIGCOUPON_DISCOUNT15", "")) {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(main).clickMenuItem(R.id.action_scanner)
            val request = shadowOf(main).nextStartedActivityForResult
            // The scanner gets MainActivity's own request intent and no camera grant, so it asks
            // and can be denied.
            val activity = Robolectric.buildActivity(QRCodeScannerActivity::class.java, request.intent).setup().get()
            press(deny(activity), DialogInterface.BUTTON_NEGATIVE)
            val entry = ShadowDialog.getLatestDialog() as AlertDialog
            (entry.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(code)
            press(entry, DialogInterface.BUTTON_POSITIVE)
            assertTrue(activity.isFinishing)

            // Passes the scanner's result code and intent back to MainActivity, as the platform
            // would after finish.
            shadowOf(main).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            if (code.isEmpty()) {
                assertEquals("No valid coupon found.", ShadowToast.getTextOfLatestToast())
            } else {
                assertEquals(code, shadowOf(main).nextStartedActivity.getStringExtra("SIGCOUPON_CODE"))
            }
        }
    }

    @Test
    fun manualEntryCancelClosesDialog() {
        // The negative button of the denial dialog opens manual entry; that dialog's own negative
        // button must close it.
        press(deny(startScanner(granted = false)), DialogInterface.BUTTON_NEGATIVE)
        val entry = ShadowDialog.getLatestDialog() as AlertDialog
        press(entry, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(!entry.isShowing)
    }
}
