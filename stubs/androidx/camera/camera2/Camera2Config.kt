// Stand-in for CameraX's Camera2 backend (androidx.camera.camera2): only the member that the app calls.
package androidx.camera.camera2

import androidx.camera.core.CameraXConfig

object Camera2Config {
    /**
     * Returns an empty config; CameraX's carries the Camera2 backend.
     */
    @JvmStatic
    fun defaultConfig() = CameraXConfig()
}
