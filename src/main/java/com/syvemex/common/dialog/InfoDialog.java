package com.syvemex.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syvemex.common.R;
import com.syvemex.common.server.model.ServerAccessStatus;
import com.syvemex.common.util.Helper;

import java.text.ParseException;

/**
 * Shows the access status of a reservation's car park: free spaces (or that it is full), the time
 * of the last change, whether the user has entered, and the facility's service message.
 */
public class InfoDialog extends Dialog {

    private final ServerAccessStatus status;

    public InfoDialog(Context context, ServerAccessStatus status) {
        super(context);
        this.status = status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Make background transparent
        if (this.getWindow() != null)
            this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // setContentView must come after requestWindowFeature, because window features are
        // rejected once content is set.
        setContentView(R.layout.dialog_info);

        TextView spacesText = findViewById(R.id.info_available_spaces);
        TextView lastChangeText = findViewById(R.id.info_last_change);
        TextView enteredText = findViewById(R.id.info_entered);
        TextView serviceMessageText = findViewById(R.id.info_service_message);

        // A full group is reported as full whatever the count says, since an unset count is 0 too.
        if (status.isAccessGroupFull()) {
            spacesText.setText(R.string.info_car_park_full);
        } else {
            // The count goes into the format string as given.
            spacesText.setText(getContext().getString(R.string.info_available_spaces, status.getAvailableSpaces()));
        }

        String lastChange = status.getLastChangeTime();
        if (Helper.isNullOrEmpty(lastChange)) {
            // An empty last-change time hides the line, so formatTime is only ever called with
            // non-empty text.
            lastChangeText.setVisibility(View.GONE);
        } else {
            lastChangeText.setText(getContext().getString(R.string.info_last_change, formatTime(lastChange)));
        }

        // isHasEntered picks between the two fixed texts.
        enteredText.setText(status.isHasEntered() ? R.string.info_entered : R.string.info_not_entered);

        String serviceMessage = status.getServiceMessage();
        if (Helper.isNullOrEmpty(serviceMessage)) {
            serviceMessageText.setVisibility(View.GONE);
        } else {
            serviceMessageText.setText(serviceMessage);
        }

        findViewById(R.id.info_close_button).setOnClickListener(this::onCloseClick);
    }

    /**
     * The server sends ISO local time; text in another form is shown as sent.
     */
    private String formatTime(String isoText) {
        // There is no empty check here; the caller only passes non-empty text.
        try {
            return Helper.formatDateTimeString(getContext(), isoText);
        } catch (ParseException e) {
            return isoText;
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }
}
