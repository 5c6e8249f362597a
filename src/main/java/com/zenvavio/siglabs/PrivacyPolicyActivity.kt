/*
 * Shows the privacy policy string resource, parsed from HTML in legacy mode, in a text view. A
 * single button, labelled from a string resource, closes the screen.
 */
package com.zenvavio.siglabs

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

class PrivacyPolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        val privacyTextView = findViewById<TextView>(R.id.privacyPolicyTextView)
        // MainActivity's first-launch dialog uses the same resource and parsing mode, so both show
        // identical text.
        val htmlText = getString(R.string.privacy_policy_text)
        privacyTextView.text = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY)

        val privacyButton = findViewById<Button>(R.id.privacyButton)
        privacyButton.text = getString(R.string.button_ok)
        privacyButton.setOnClickListener {
            finish() // abandonnes the activity
        }

    }
}
