/*
 * Scans camera frames for barcodes with ML Kit. On the first barcode that carries a value, it
 * saves the value under a timestamp key in the "Coupons" preferences and opens CouponPageActivity
 * with it. The throttle timestamps are kept on QRCodeScannerActivity, so both the frame limit and
 * the toast limit hold across calls. Every path through analyze ends by closing the frame.
 */
package com.zenvavio.siglabs

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage

class BarcodeAnalyzer(
    private val activity: QRCodeScannerActivity,
    private val barcodeScanner: BarcodeScanner
) : ImageAnalysis.Analyzer {

    override fun analyze(image: ImageProxy) {
        val currentTimeMs = System.currentTimeMillis()
        // Throttle frames at 1 frame every 500ms
        if (currentTimeMs - activity.lastAnalysisTimeMs < 500) {
            // Closing releases the frame so that CameraX can deliver the next one.
            image.close()
            return
        }
        // The time is stamped before the scan starts, so the 500 ms window counts from when a
        // frame begins rather than from when its scan ends.
        activity.lastAnalysisTimeMs = currentTimeMs

        val mediaImage = image.image ?: run {
            Log.w(activity.TAG, "No image from ImageProxy")
            image.close()
            return
        }

        val rotationDegrees = image.imageInfo.rotationDegrees
        // The rotation lets ML Kit turn the frame upright before it looks for barcodes.
        val inputImage = InputImage.fromMediaImage(mediaImage, rotationDegrees)

        barcodeScanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                if (barcodes.isNotEmpty()) {
                    for (barcode in barcodes) {
                        val qrData = barcode.rawValue // Access the raw value
                        // A barcode without a raw value gets a toast, and the loop moves on to the
                        // next barcode in the same frame.
                        if (!qrData.isNullOrEmpty()) {
                            Log.d(activity.TAG, "Valid QR Code detected: $qrData")

                            // Save the QR code to SharedPreferences
                            val prefs = activity.getSharedPreferences("Coupons", Context.MODE_PRIVATE)
                            // The key is the current millisecond as text, so two saves in the same
                            // millisecond share a key and the later one replaces the earlier.
                            val timestamp = System.currentTimeMillis().toString()
                            prefs.edit().putString(timestamp, qrData).apply()
                            Toast.makeText(activity, "QR Code saved!", Toast.LENGTH_SHORT).show()

                            val intent = Intent(activity, CouponPageActivity::class.java)
                            intent.putExtra("SIGCOUPON_CODE", qrData)
                            activity.startActivity(intent)
                            // Only the first barcode with a value is saved and opened.
                            break
                        } else {
                            Log.w(activity.TAG, "Barcode detected but has no value.")
                            Toast.makeText(
                                activity,
                                "Unable to read QR code. Please try again.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    val currentTimeMs = System.currentTimeMillis()
                    // The test is strictly greater than 2000: after a toast at 1000 ms, a miss at
                    // 3100 shows a toast but a miss at 3000 does not.
                    if (currentTimeMs - activity.lastToastTimeMs > 2000) {
                        Toast.makeText(
                            activity,
                            "No QR Code detected. Try again.",
                            Toast.LENGTH_SHORT
                        ).show()

                        // Update the last toast time
                        activity.lastToastTimeMs = currentTimeMs
                    }
                    Log.d(activity.TAG, "No barcode detected in the frame.")
                }
            }
            .addOnFailureListener { e ->
                Log.e(activity.TAG, "QR code scanning failed: ${e.message}", e)
            }
            .addOnCompleteListener {
                // The frame is closed here, not after process(), because the scanner reads the
                // media image asynchronously; this listener runs after both success and failure.
                image.close()
            }
    }
}
