/*
 * A dialog without a title bar and with a transparent background that shows the given message
 * text, closing when its only button is pressed.
 */
package com.syvemex.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syvemex.common.R;

/**
 * A message with a single OK button that closes it.
 */
public class OkDialog extends Dialog {

    /**
     * Read once in onCreate; changing it later does not update a dialog that is already showing.
     */
    String message;

    public OkDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Make background transparent
        if (this.getWindow() != null)
            this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_ok);

        ((TextView) findViewById(R.id.ok_dialog_message)).setText(message);
        findViewById(R.id.ok_dialog_button).setOnClickListener(this::onOkClick);
    }

    private void onOkClick(View view) {
        dismiss();
    }
}
