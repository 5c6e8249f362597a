// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle) and a camera device.
// While bound and while its owner is started, it hands frames to the ImageAnalysis analyzer on the
// analyzer's executor, a new one only after the last was closed. Each frame is the picture file
// named by the system property stubs.camera.image (its luminance is the Y plane), or, without it,
// a plain grey frame.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraXConfig
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.RejectedExecutionException
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor(private val config: CameraXConfig) {

    private var binding: Binding? = null

    fun unbindAll() {
        binding?.stop()
        binding = null
    }

    /**
     * This stub ignores the selector and returns nothing, whereas CameraX picks the camera by the
     * selector and returns a Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
        val newBinding = Binding(owner, analysis)
        binding = newBinding
        owner.lifecycle.addObserver(newBinding)
    }

    private class Binding(private val owner: LifecycleOwner, private val analysis: ImageAnalysis?) :
        LifecycleEventObserver {
        @Volatile
        private var bound = true
        private var started = false
        private var frameOut = false
        private val picture by lazy { readPicture() }

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> {
                    synchronized(this) { started = true }
                    nextFrame()
                }
                Lifecycle.Event.ON_STOP -> synchronized(this) { started = false }
                Lifecycle.Event.ON_DESTROY -> stop()
                else -> {}
            }
        }

        fun stop() {
            bound = false
            owner.lifecycle.removeObserver(this)
        }

        private fun nextFrame() {
            val executor = analysis?.executor ?: return
            val analyzer = analysis.analyzer ?: return
            synchronized(this) {
                if (!bound || !started || frameOut) return
                frameOut = true
            }
            try {
                executor.execute {
                    Thread.sleep(FRAME_INTERVAL_MS)
                    val frame = Frame(picture)
                    if (bound) analyzer.analyze(frame) else frame.close()
                }
            } catch (e: RejectedExecutionException) {
                bound = false
            }
        }

        private inner class Frame(picture: Picture) : ImageProxy {
            override val image: Image = PictureImage(picture)
            override val imageInfo = object : ImageInfo {
                // Frames here always report 0 degrees, whereas CameraX reports the rotation each
                // frame needs for upright display.
                override val rotationDegrees = 0
            }
            private var closed = false

            override fun close() {
                synchronized(this@Binding) {
                    if (closed) return
                    closed = true
                    frameOut = false
                }
                nextFrame()
            }
        }
    }

    private class Picture(val width: Int, val height: Int, val luminance: ByteArray) {
        val chroma = ByteArray(width / 2 * (height / 2)) { 128.toByte() }
    }

    private class PictureImage(private val picture: Picture) : Image() {
        private val timestamp = System.nanoTime()

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = picture.width
        override fun getHeight() = picture.height
        override fun getTimestamp() = timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(
            BytePlane(picture.luminance, picture.width),
            BytePlane(picture.chroma, picture.width / 2),
            BytePlane(picture.chroma, picture.width / 2)
        )

        override fun close() {}
    }

    private class BytePlane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
    }

    companion object {
        private const val FRAME_INTERVAL_MS = 100L

        /**
         * Without an application that implements CameraXConfig.Provider, this stub fails the
         * future, whereas CameraX falls back to the default configuration that the camera2
         * artifact declares in its manifest.
         */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            // As in CameraX, the configuration comes from the application.
            val provider = context.applicationContext as? CameraXConfig.Provider
                ?: return Futures.immediateFailedFuture(
                    IllegalStateException("The application does not provide a CameraXConfig.")
                )
            return Futures.immediateFuture(ProcessCameraProvider(provider.getCameraXConfig()))
        }

        private fun readPicture(): Picture {
            val path = System.getProperty("stubs.camera.image")
                ?: return Picture(640, 480, ByteArray(640 * 480) { 128.toByte() })
            val picture = ImageIO.read(File(path))
            val luminance = ByteArray(picture.width * picture.height)
            for (y in 0 until picture.height) {
                for (x in 0 until picture.width) {
                    val rgb = picture.getRGB(x, y)
                    val r = rgb shr 16 and 0xff
                    val g = rgb shr 8 and 0xff
                    val b = rgb and 0xff
                    luminance[y * picture.width + x] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
                }
            }
            return Picture(picture.width, picture.height, luminance)
        }
    }
}
