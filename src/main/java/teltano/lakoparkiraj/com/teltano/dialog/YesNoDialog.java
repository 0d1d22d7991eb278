/*
 * Shows a small confirmation dialog with a header and either two buttons or a single OK button,
 * and reports the choice to an optional listener. The four-argument constructor sets up two-button
 * mode with the caller's texts. The two-argument constructor fixes the button text to "OK" and
 * hides the cancel button. onCreate builds the layout from those stored fields; OK then reports
 * true and Cancel reports false, and each dismisses the dialog.
 */
package teltano.lakoparkiraj.com.teltano.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import teltano.lakoparkiraj.com.teltano.R;

public class YesNoDialog extends Dialog {
    /**
     * May stay null, because both click handlers check it first. They read it when the button is
     * tapped, so setCloseListener still takes effect if it is called after show().
     */
    OnFilterDialogClose closeListener;
    String header, okText, cancelText;
    boolean singleButton = false;

    public YesNoDialog(Context context, String headerText, String confirmText, String cancelText) {
        super(context);

        header = headerText;
        okText = confirmText;
        this.cancelText = cancelText;
        singleButton = false;
    }

    /**
     * cancelText stays null in this mode, and it is never read, because onCreate sets the cancel
     * text only in two-button mode.
     */
    public YesNoDialog(Context context, String headerText) {
        super(context);

        header = headerText;
        okText = "OK";
        singleButton = true;
    }

    public void setCloseListener(OnFilterDialogClose listener) {
        closeListener = listener;
    }

    public interface OnFilterDialogClose {
        //true if 'ok' otherwise false
        void onClosed(final boolean resultOK);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android refuses window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        setContentView(R.layout.dialog_yes_no);

        ((TextView) findViewById(R.id.textViewHeader)).setText(header);
        ((Button) findViewById(R.id.btnOK)).setText(okText);

        if(!singleButton) {
            ((Button) findViewById(R.id.btnCancel)).setText(cancelText);

            // Only these two buttons call onClosed, so closing the dialog any other way, such as
            // with the back key, dismisses it without telling the listener.
            findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closeListener != null) {
                        closeListener.onClosed(false);
                    }
                    dismiss();
                }
            });
        } else {
            // GONE removes the cancel button from the layout entirely, unlike INVISIBLE, and the
            // padding on its container is cleared so no gap is left.
            findViewById(R.id.layoutRightButton).setPadding(0, 0, 0, 0);
            findViewById(R.id.btnCancel).setVisibility(View.GONE);
        }

        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClosed(true);
                }
                dismiss();
            }
        });
    }
}
