/*
 * Handles the two buttons of the camera-permission dialog. Action 0 opens this app's page in
 * system settings. Any other value opens a second dialog where the code is typed in by hand.
 */
package com.zenvavio.siglabs

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class PermissionDialogClickListener(private val activity: QRCodeScannerActivity, private val action: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            0 -> {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The settings screen expects a package: URI that names the app whose details
                    // page it should open.
                    data = Uri.fromParts("package", activity.packageName, null)
                }
                activity.startActivity(intent)
            }
            else -> {
                // This same field is passed to ManualEntrySubmitListener, which reads it when
                // Submit is pressed.
                val inputField = EditText(activity)
                AlertDialog.Builder(activity)
                    .setTitle("Enter QR Code")
                    .setMessage("Please enter the QR code manually.")
                    .setView(inputField)
                    .setPositiveButton("Submit", ManualEntrySubmitListener(inputField, activity))
                    .setNegativeButton(
                        "Cancel",
                        DialogActionListener(4)
                    )
                    .show()
            }
        }
    }
}
