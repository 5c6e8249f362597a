/*
 * Shows the splash layout, then runs SplashActivityRunnable after 3000 ms on the main thread's
 * looper.
 */
package com.zenvavio.siglabs

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Handler().postDelayed(SplashActivityRunnable(12, this), 3000)

    }
}
