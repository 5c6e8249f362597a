/*
 * Hosts the camera scanner. On creation it makes a single-thread executor, then starts the camera
 * at once if camera permission is already held, and otherwise asks for it. Starting waits on the
 * CameraX provider and hands binding to CameraBindRunnable on the main thread, which feeds frames
 * to BarcodeAnalyzer. The analyzer reads and updates the two timestamp fields here to throttle
 * analysis and toasts. If permission is refused, a dialog offers settings or manual entry instead.
 */
package com.zenvavio.siglabs

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@OptIn(ExperimentalGetImage::class)
class QRCodeScannerActivity : AppCompatActivity() {

    /**
     * This is assigned in onCreate before startCamera, so CameraBindRunnable and onDestroy find it
     * set.
     */
    lateinit var cameraExecutor: ExecutorService
    val CAMERA_PERMISSION_REQUEST_CODE = 100
    val TAG = "QRCodeScannerActivity"

    /**
     * Both timestamps start at creation time, so frames in the first 500 ms are skipped and no "no
     * QR code" toast appears in the first 2 s.
     */
    var lastAnalysisTimeMs = System.currentTimeMillis()
    var lastToastTimeMs = System.currentTimeMillis() // Variable to track the last toast time

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_scanner)

        Log.d(TAG, "Activity created. Initializing CameraX...")

        cameraExecutor = Executors.newSingleThreadExecutor()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE
            )
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(CameraBindRunnable(cameraProviderFuture, this), ContextCompat.getMainExecutor(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Shutting down camera executor.")
        cameraExecutor.shutdown()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are ignored.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty result array counts as a denial, as happens when the request is
            // interrupted.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Camera permission denied.")
                AlertDialog.Builder(this)
                    .setTitle("Permission Required")
                    .setMessage("Camera permission is required to scan QR codes. You can manually enter the code or go to settings to enable the permission.")
                    .setPositiveButton(
                        "Settings",
                        PermissionDialogClickListener(this, 0)
                    ).setNegativeButton(
                        "Manual Entry",
                        PermissionDialogClickListener(this, 1)
                    )
                    .setCancelable(false)
                    .show()
            } else {
                Log.d(TAG, "Camera permission granted. Starting CameraX...")
                // This takes the same start path that onCreate takes when permission was already
                // held.
                startCamera()
            }
        }
    }

}
