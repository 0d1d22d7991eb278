/*
 * Builds and shows an AlertDialog around a custom layout with a title, message, text field and
 * cancel and save buttons. When save is pressed, it passes the trimmed text to the save listener.
 * Each call to show creates a new AlertDialog and keeps it in a field that both button handlers
 * dismiss.
 */
package com.syvemex.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvemex.common.R;

public class TextEntryDialog {

    // Result listener
    public interface OnSaveListener {
        void onSave(String text);
    }

    private final Context context;
    private final String title;
    private final String message;
    private final String hint;
    private final String initialText;
    private final OnSaveListener saveListener;

    /**
     * Replaced on every show call, so the handlers always dismiss the most recently created
     * dialog.
     */
    private AlertDialog dialog;

    public TextEntryDialog(Context context,
                           String title,
                           String message,
                           String hint,
                           String initialText,
                           OnSaveListener saveListener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.hint = hint;
        this.initialText = initialText;
        this.saveListener = saveListener;
    }

    public void show() {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.D, null);

        TextView tvTitle = view.findViewById(R.id.E3);
        TextView tvMessage = view.findViewById(R.id.k0);
        EditText etInput = view.findViewById(R.id.u0);
        Button btnCancel = view.findViewById(R.id.R);
        Button btnSave = view.findViewById(R.id.l2);

        // Set texts
        if (title != null) tvTitle.setText(title);
        if (message != null) tvMessage.setText(message);
        if (hint != null) etInput.setHint(hint);
        // Null texts leave the layout's defaults in place. An empty initial text is also skipped,
        // so the field starts blank and shows the hint.
        if (initialText != null && !initialText.isEmpty()) {
            etInput.setText(initialText);
        }

        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .create();

        if (dialog.getWindow() != null) {
            // Removing the window's default background leaves only the inflated layout visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnCancel.setOnClickListener(this::onCancelClick);
        // The lambda captures etInput, so the save handler reads the field's text when it is
        // clicked, not when the dialog is shown.
        btnSave.setOnClickListener(v -> onSaveClick(etInput,v));

        dialog.show();
    }

    private void onCancelClick(View v) {
        dialog.dismiss();
    }

    private void onSaveClick(EditText etInput, View v) {
        // Trimming turns an all-space entry into an empty string. The listener is still called
        // with it before the dialog closes.
        String value = etInput.getText().toString().trim();
        saveListener.onSave(value);
        dialog.dismiss();
    }
}
