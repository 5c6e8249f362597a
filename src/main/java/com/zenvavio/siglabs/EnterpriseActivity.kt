/*
 * Shows the activity_enterprise layout and nothing else, with no listeners, extras or saved state.
 */
package com.zenvavio.siglabs

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

public class EnterpriseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enterprise)
    }
}
