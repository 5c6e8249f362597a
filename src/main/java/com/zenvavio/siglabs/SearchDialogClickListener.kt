/*
 * Submit handler for the search dialog. A non-blank query goes to MainActivity.searchPage and the
 * dialog closes. Otherwise a toast asks for a term and the dialog stays open.
 */
package com.zenvavio.siglabs

import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class SearchDialogClickListener(private val searchInput: EditText, private val activity: MainActivity, private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        // Trimming makes input that is only whitespace count as empty.
        val query = searchInput.text?.toString()?.trim()
        if (!query.isNullOrEmpty()) {
            activity.searchPage(query)
            dialog.dismiss()
        } else {
            Toast.makeText(
                activity,
                "Please enter a search term.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
