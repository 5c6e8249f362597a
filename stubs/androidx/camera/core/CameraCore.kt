// Stand-in for CameraX's core (androidx.camera.core), which the registry does not serve: only the
// members that the app calls. The frames come from ProcessCameraProvider's stand-in camera.
package androidx.camera.core

import android.media.Image
import java.util.concurrent.Executor

annotation class ExperimentalGetImage

class CameraXConfig {
    interface Provider {
        fun getCameraXConfig(): CameraXConfig
    }
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    // The stand-in camera draws no preview, so the provider is not used.
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    @Volatile
    internal var executor: Executor? = null
        private set

    @Volatile
    internal var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        /**
         * The strategy is ignored here, unlike CameraX; this camera sends one frame at a time
         * anyway.
         */
        fun setBackpressureStrategy(strategy: Int) = this

        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
}
