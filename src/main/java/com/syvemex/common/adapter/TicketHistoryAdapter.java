package com.syvemex.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvemex.common.R;
import com.syvemex.common.server.model.StatusModel;
import com.syvemex.common.util.Helper;

import java.text.ParseException;
import java.util.List;

/**
 * Rows of past parking tickets: ticket number, car park and address, entry and exit times, and
 * the price.
 */
public class TicketHistoryAdapter extends ArrayAdapter<StatusModel> {

    private final int layoutResource;

    public TicketHistoryAdapter(Context context, int layoutResource, List<StatusModel> tickets) {
        super(context, layoutResource, tickets);
        this.layoutResource = layoutResource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Rows are reused, so every field is set on each call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        StatusModel ticket = getItem(position);

        ((TextView) row.findViewById(R.id.ticket_number)).setText(ticket.getTicketNumber());
        setOptionalText(row.findViewById(R.id.ticket_location), ticket.getLocation());
        setOptionalText(row.findViewById(R.id.ticket_address), ticket.getAddress());
        setOptionalText(row.findViewById(R.id.ticket_start_time),
                labelled(R.string.ticket_entry_time, formatTime(ticket.getStartTime())));
        // A ticket with no end time shows no exit line.
        setOptionalText(row.findViewById(R.id.ticket_end_time),
                labelled(R.string.ticket_exit_time, formatTime(ticket.getEndTime())));
        // Two decimals and the currency, as on the dashboard, e.g. 150.5 becomes "150.50 RSD".
        ((TextView) row.findViewById(R.id.ticket_price)).setText(
                String.format("%.2f", ticket.getTotalPrice()) + " RSD");
        return row;
    }

    /**
     * Times arrive as ISO text; text that does not parse is shown as sent.
     */
    private String formatTime(String isoText) {
        // No time gives no text, which hides the labelled line.
        if (Helper.isNullOrEmpty(isoText)) {
            return null;
        }
        try {
            return Helper.formatDateTimeString(getContext(), isoText);
        } catch (ParseException e) {
            return isoText;
        }
    }

    /**
     * Puts a value into its labelled text, e.g. "Valid: ..."; no value gives no text.
     */
    private String labelled(int formatResource, String value) {
        return Helper.isNullOrEmpty(value) ? null : getContext().getString(formatResource, value);
    }

    private static void setOptionalText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(Helper.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
