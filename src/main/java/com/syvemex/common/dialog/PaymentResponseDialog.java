/*
 * Shows the outcome of a payment in a borderless dialog with a header, the transaction id and
 * message when they are non-empty, the current local date and time, a success or failure icon, and
 * an OK button that dismisses it. All values are fixed in the constructor and applied once in
 * onCreate.
 */
package com.syvemex.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syvemex.common.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PaymentResponseDialog extends Dialog {

    String message;
    String title;
    String transactionId;
    Boolean success;


    public PaymentResponseDialog(Context context, String title, String transactionId, String message, Boolean success) {
        super(context);

        this.title = title;
        this.transactionId = transactionId;
        this.message = message;
        this.success = success;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window rejects feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = this.getWindow();
        // Clears the default dialog frame so only the layout's own background shows.
        if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent);

        setContentView(R.layout.dialog_payment_response);

        ((TextView)findViewById(R.id.textViewHeader)).setText(title);
        // A null or empty transaction id hides its row with GONE, so the layout closes the gap
        // instead of leaving a blank line.
        if (transactionId != null && !transactionId.isEmpty() )
            ((TextView)findViewById(R.id.textViewTransactionId)).setText(transactionId);
        else {
            findViewById(R.id.textViewTransactionId).setVisibility(View.GONE);
        }

        if (message != null && !message.isEmpty() )
            ((TextView)findViewById(R.id.textViewMessage)).setText(message);
        else  {
            findViewById(R.id.textViewMessage).setVisibility(View.GONE);
        }

        Date currentTime = Calendar.getInstance().getTime();
        System.out.println("Current time => " + currentTime);
        // The format gives a two-digit day, the abbreviated month name in the device locale, a
        // four-digit year and 24-hour time.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault());
        String formattedDate = df.format(currentTime);
        ((TextView)findViewById(R.id.textViewDate)).setText(formattedDate);


        // success is unboxed here, so it must be non-null; exactly one of the two icons is
        // visible.
        findViewById(R.id.imageViewSuccess).setVisibility(success ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageViewFail).setVisibility(!success ? View.VISIBLE : View.GONE);

        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                PaymentResponseDialog.this.dismiss();
            }
        });

    }
}
