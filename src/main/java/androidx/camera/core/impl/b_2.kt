package androidx.camera.core.impl

import android.app.Activity
import android.content.Intent
import com.zenvavio.siglabs.MainActivity

/**
 * The splash screen's delayed task: action 12 opens MainActivity and closes the splash.
 */
class b_2(private val action: Int, private val activity: Activity) : Runnable {

    override fun run() {
        when (action) {
            12 -> {
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.finish()
            }
        }
    }
}
