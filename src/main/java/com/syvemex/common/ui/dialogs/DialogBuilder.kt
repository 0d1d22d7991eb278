/*
 * Builds an AlertDialog with a title, message and two buttons on a custom inflated layout, set up
 * through chained setters that each return the same builder. The setters only store values in
 * fields, and no view is touched until build() inflates a fresh layout, copies the stored texts
 * into it and wires both buttons. Each build() call makes a new dialog from the same stored
 * settings.
 */
package com.syvemex.common.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.syvemex.common.R

class DialogBuilder(private val context: Context) {
    private var title: String? = null
    private var message: String? = null
    private var positiveButtonText: String? = null
    private var onPositiveButtonClick: ((DialogInterface) -> Unit)? = null
    private var negativeButtonText: String? = null
    private var onNegativeButtonClick: ((DialogInterface) -> Unit)? = null
    /**
     * Defaults to true, so back presses and outside touches dismiss the dialog unless
     * setCancelable(false) is called.
     */
    private var cancelable: Boolean = true

    fun setCancelable(cancelable: Boolean): DialogBuilder {
        this.cancelable = cancelable
        return this
    }

    fun setTitle(title: String): DialogBuilder {
        this.title = title
        return this
    }

    fun setMessage(message: String): DialogBuilder {
        this.message = message
        return this
    }

    fun setPositiveButton(text: String, onClick: (DialogInterface) -> Unit): DialogBuilder {
        this.positiveButtonText = text
        this.onPositiveButtonClick = onClick
        return this
    }

    fun setNegativeButton(text: String, onClick: (DialogInterface) -> Unit): DialogBuilder {
        this.negativeButtonText = text
        this.onNegativeButtonClick = onClick
        return this
    }

    fun build(): AlertDialog {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.u, null)

        val titleTextView: TextView = dialogView.findViewById(R.id.E3)
        val messageTextView: TextView = dialogView.findViewById(R.id.k0)
        val btnPositive: Button = dialogView.findViewById(R.id.G1)
        val btnNegative: Button = dialogView.findViewById(R.id.S1)

        // Unset texts are skipped, which leaves whatever text the layout defines; both buttons
        // stay on screen even when no text or handler was set for them.
        title?.let { titleTextView.text = it }
        message?.let { messageTextView.text = it }
        positiveButtonText?.let { btnPositive.text = it }
        negativeButtonText?.let { btnNegative.text = it }

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(cancelable)
            .create()

        // Makes the window's own background transparent, so the inflated view alone forms the
        // dialog's visible surface.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Each button runs its handler, if one was set, and then always dismisses, so handlers
        // need not dismiss the dialog themselves.
        btnNegative.setOnClickListener {
            onNegativeButtonClick?.invoke(dialog)
            dialog.dismiss()
        }
        btnPositive.setOnClickListener {
            onPositiveButtonClick?.invoke(dialog)
            dialog.dismiss()
        }

        return dialog
    }
}
