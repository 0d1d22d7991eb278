/*
 * Shows a title-less dialog with a transparent background, two buttons with caller-supplied
 * labels, and an optional title and message. It reports which button was pressed to a listener and
 * then closes itself. The constructor only stores the texts. onCreate binds them to the inflated
 * views and wires the click handlers, so setResultListener has to be called before either button
 * can be tapped.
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

public class PositiveNegativeDialog extends Dialog {

    /**
     * Gets exactly one call per button press. Only the two click handlers below call it, so
     * closing the dialog any other way calls neither method.
     */
    public interface DialogResultListener {
        void onPositive();
        void onNegative();
    }
    
    String title;
    String message;
    String positiveText;
    String negativeText;

    public PositiveNegativeDialog(Context context, String title, String message, String positiveText, String negativeText) {
        super(context);
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
    }
    
    public void setResultListener(DialogResultListener resultListener) {
        this.resultListener = resultListener;
    }
    DialogResultListener resultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Make background transparent
        if(this.getWindow() != null) this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.B);

        Button positiveButton = findViewById(R.id.x);
        Button negativeButton = findViewById(R.id.v);
        TextView tvTitle = findViewById(R.id.p3);
        TextView tvMessage = findViewById(R.id.N2);

        positiveButton.setText(positiveText);
        negativeButton.setText(negativeText);

        // title and message must be non-null because isEmpty is called on them. An empty string
        // skips the block and leaves the view at whatever visibility the layout declares.
        if(!title.isEmpty()){
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        }

        if(!message.isEmpty()){
            tvMessage.setText(message);
            tvMessage.setVisibility(View.VISIBLE);
        }

        negativeButton.setOnClickListener(this::onNegativeClick);
        positiveButton.setOnClickListener(this::onPositiveClick);
    }

    private void onNegativeClick(View view) {
        // resultListener is used without a null check, so a tap before setResultListener throws.
        // The listener runs before the dialog is dismissed.
        resultListener.onNegative();
        dismiss();
    }

    private void onPositiveClick(View view) {
        resultListener.onPositive();
        dismiss();
    }

}
