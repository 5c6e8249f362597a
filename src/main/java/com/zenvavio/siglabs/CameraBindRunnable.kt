/*
 * Runs once the camera provider future resolves. It builds a preview and an analysis use case and
 * binds both, with the back camera, to the scanner activity's lifecycle. Analysis frames go to
 * BarcodeAnalyzer on the activity's camera executor. Any exception ends the scanner: the executor
 * is shut down, a toast is shown and the activity finishes.
 */
package com.zenvavio.siglabs

import android.util.Log
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanning

class CameraBindRunnable(
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val activity: QRCodeScannerActivity
) : Runnable {

    override fun run() {
        val TAG = activity.TAG
        try {
            // This runs as the future's listener, so the future has already completed and get()
            // does not wait.
            val cameraProvider = cameraProviderFuture.get()
            val previewView = activity.findViewById<PreviewView>(R.id.viewFinder)
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView.surfaceProvider)
            }

            // With KEEP_ONLY_LATEST, frames that arrive while the analyzer still holds one are
            // dropped, so each analysis works on the newest frame.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .apply {
                    val barcodeScanner = BarcodeScanning.getClient()
                    // The scanner closes itself when the activity is destroyed.
                    activity.lifecycle.addObserver(barcodeScanner)
                    setAnalyzer(activity.cameraExecutor, BarcodeAnalyzer(activity, barcodeScanner))
                }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // Earlier bindings are cleared first so that a repeated start does not leave use cases
            // bound twice.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(activity, cameraSelector, preview, imageAnalysis)
            Log.d(TAG, "CameraX successfully bound to lifecycle.")
        } catch (exc: Exception) {
            Log.e(TAG, "Error binding camera lifecycle: ${exc.message}", exc)
            Log.d(TAG, "Shutting down camera executor.")
            // The executor is shut down here because the activity finishes right after; the later
            // shutdown in onDestroy has no further effect.
            activity.cameraExecutor.shutdown()
            Toast.makeText(activity, "Error starting camera: ${exc.message}", Toast.LENGTH_SHORT).show()
            activity.finish()
        }
    }
}
