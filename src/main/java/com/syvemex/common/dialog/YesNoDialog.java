/*
 * Shows a message in a title-less dialog with one or two buttons, and reports true for the
 * positive button and false for the negative one before closing. The four-argument constructor
 * sets both labels. The message-only constructor makes a single OK button, hides the other button
 * and clears the padding of a surrounding view.
 */
package com.syvemex.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syvemex.common.R;

public class YesNoDialog extends Dialog {

    String message;
    String positiveText;
    String negativeText;
    boolean singleButton;

    boolean initialized = false;

    public interface OnFilterDialogClose {
        void onResult(boolean result);
    }

    /**
     * May stay null. Both click handlers check for it, so the dialog still closes without a
     * listener.
     */
    OnFilterDialogClose closeListener;

    public YesNoDialog(Context context, String message, String positiveText, String negativeText) {
        super(context);
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.singleButton = false;
    }
    /**
     * negativeText stays null here. It is never read, because singleButton is true and onCreate
     * skips the negative-button setup.
     */
    public YesNoDialog(Context context, String message) {
        super(context);
        this.message = message;
        this.positiveText = "OK";
        this.singleButton = true;
    }

    public void setCloseListener(OnFilterDialogClose closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Make background transparent
        if(this.getWindow() != null) this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.F);

        ((TextView)findViewById(R.id.W2)).setText(message);

        ((Button)findViewById(R.id.r)).setText(positiveText);
        // Only the two-button form gets a negative label and a handler that reports false.
        if(!singleButton) {
            ((Button) findViewById(R.id.o)).setText(negativeText);
            findViewById(R.id.o).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(closeListener!=null) closeListener.onResult(false);
                    dismiss();
                }
            });
        }else{
            // With one button, this view's padding is cleared and the negative button is removed
            // from the layout with GONE.
            findViewById(R.id.V0).setPadding(0,0,0,0);
            findViewById(R.id.o).setVisibility(View.GONE);
        }
        // The positive handler is wired in both forms and reports true before dismissing.
        findViewById(R.id.r).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(closeListener!=null) closeListener.onResult(true);
                dismiss();
            }
        });
    }
}
