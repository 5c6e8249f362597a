package com.zenvavio.siglabs

import android.content.DialogInterface

/**
 * Action 4 closes the dialog (the manual-entry dialog's Cancel).
 */
class DialogActionListener(private val action: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Any other action code makes the click do nothing.
        when (action) {
            4 -> dialog.dismiss()
        }
    }
}
