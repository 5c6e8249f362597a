package com.zenvavio.siglabs

import android.app.Activity
import android.content.Intent

/**
 * The splash screen's delayed task: action 12 opens MainActivity and closes the splash.
 */
class SplashActivityRunnable(private val action: Int, private val activity: Activity) : Runnable {

    override fun run() {
        when (action) {
            12 -> {
                activity.startActivity(Intent(activity, MainActivity::class.java))
                // Finishing keeps Back on the main screen from returning to the splash.
                activity.finish()
            }
        }
    }
}
