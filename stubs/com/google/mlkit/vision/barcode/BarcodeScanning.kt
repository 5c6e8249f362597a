// Stand-in for ML Kit's barcode scanning (com.google.mlkit.vision.barcode), whose decoder is an
// Android-only native library: the called members only, handing the decoding on to ZXing.
package com.google.mlkit.vision.barcode

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}

class Barcode(val rawValue: String?)

class BarcodeScanner internal constructor() : Closeable, LifecycleObserver {

    @Volatile
    private var closed = false

    /** ZXing holds no native resources; a closed scanner fails every later frame. */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    override fun close() {
        closed = true
    }

    /** Decodes the image's luminance (its Y plane); the list is empty when no code is found. */
    fun process(image: InputImage): Task<List<Barcode>> {
        return try {
            check(!closed) { "The barcode scanner is closed." }
            val media = image.mediaImage
            val plane = media.planes[0]
            val buffer = plane.buffer
            val luminance = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val source = PlanarYUVLuminanceSource(
                luminance, plane.rowStride, media.height, 0, 0, media.width, media.height, false
            )
            val results = try {
                GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)))
            } catch (e: NotFoundException) {
                emptyArray()
            }
            // The task is already complete when returned, unlike ML Kit's, which completes later.
            Tasks.forResult(results.map { Barcode(it.text) })
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}
