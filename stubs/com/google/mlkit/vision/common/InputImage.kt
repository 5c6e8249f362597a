// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): only the members that the app
// and the barcode scanner stand-in call.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        /**
         * Accepts any rotation, unlike ML Kit, which throws unless 0, 90, 180 or 270.
         */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
