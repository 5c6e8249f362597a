package com.zenvavio.siglabs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText

/**
 * Hands the typed code back to MainActivity as the scanner's result and closes the scanner.
 */
class ManualEntrySubmitListener(private val inputField: EditText, private val activity: QRCodeScannerActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val intent = Intent()
        // Empty input is sent too; MainActivity answers it with a toast.
        intent.putExtra("SIGCOUPON_CODE", inputField.text.toString())
        // The result must be set before finish() to reach MainActivity.
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }
}
