/*
 * A dialog that asks for a date and optionally a time. It is seeded from a Date that is converted
 * to a Calendar in the constructor, and the pickers are filled from it in onCreate. OK builds the
 * result from a copy of that initial calendar, overwriting the fields the user picked, and passes
 * it to the close listener if one is set. setCloseListener has to be called before OK is pressed
 * for the result to be delivered.
 */
package com.syvemex.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syvemex.common.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and, unless dateOnly is set, a time of day. OK reports the chosen moment to the
 * listener and closes; Cancel only closes.
 */
public class DateTimePickerDialog extends Dialog {

    /**
     * The Calendar passed to onClose has its seconds and milliseconds set to zero.
     */
    public interface OnDateTimePickerDialogClose {
        void onClose(Calendar time);
    }

    private final String title;
    /**
     * Uses the default time zone and locale; it is cloned for each result, so it is never changed
     * itself.
     */
    private final Calendar initial;
    private final boolean dateOnly;
    /**
     * Optional; while it is null, OK closes the dialog without reporting anything.
     */
    private OnDateTimePickerDialogClose closeListener;

    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * A null initial date starts the picker at the current time.
     */
    public DateTimePickerDialog(Context context, String title, Date initial, boolean dateOnly) {
        super(context);
        this.title = title;
        this.dateOnly = dateOnly;
        this.initial = Calendar.getInstance();
        if (initial != null) {
            this.initial.setTime(initial);
        }
    }

    public void setCloseListener(OnDateTimePickerDialogClose closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Make background transparent
        if (this.getWindow() != null)
            this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Android requires requestWindowFeature to run before content is set, so this call has to
        // follow it.
        setContentView(R.layout.dialog_date_time_picker);

        ((TextView) findViewById(R.id.date_time_picker_title)).setText(title);

        datePicker = findViewById(R.id.date_time_picker_date);
        timePicker = findViewById(R.id.date_time_picker_time);

        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        datePicker.updateDate(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
                initial.get(Calendar.DAY_OF_MONTH));

        // The clock style follows the device's 12 or 24-hour setting. The time picker is filled
        // even when it is hidden.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        timePicker.setHour(initial.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(initial.get(Calendar.MINUTE));
        timePicker.setVisibility(dateOnly ? View.GONE : View.VISIBLE);

        findViewById(R.id.date_time_picker_ok).setOnClickListener(this::onOkClick);
        findViewById(R.id.date_time_picker_cancel).setOnClickListener(this::onCancelClick);
    }

    /**
     * With dateOnly the time of day of the initial moment is kept. Seconds are always dropped.
     */
    private void onOkClick(View view) {
        // Example: with an initial time of 14:37:52 and dateOnly set, picking 3 March gives 3
        // March at 14:37:00.
        Calendar selected = (Calendar) initial.clone();
        selected.set(Calendar.YEAR, datePicker.getYear());
        selected.set(Calendar.MONTH, datePicker.getMonth());
        selected.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        if (!dateOnly) {
            selected.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            selected.set(Calendar.MINUTE, timePicker.getMinute());
        }
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);

        // The listener runs before dismiss, while the dialog is still showing.
        if (closeListener != null) closeListener.onClose(selected);
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }
}
