/*
 * Shows the loading layout, then closes itself after a three-second delay posted from onCreate.
 */
package com.zenvavio.siglabs

import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

class LoadingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_loading)

        // The no-argument Handler posts to the looper of the thread running onCreate, the main
        // thread.
        Handler().postDelayed({
            finish() // close loading screen
        }, 3000) // 3000ms = 3 seconden
    }
}
