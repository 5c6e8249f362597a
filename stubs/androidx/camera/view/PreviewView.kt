// Stand-in for CameraX's PreviewView (androidx.camera.view): a plain View that draws no picture.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
