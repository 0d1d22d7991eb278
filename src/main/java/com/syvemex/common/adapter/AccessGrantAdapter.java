/*
 * Binds each ServerParkingSpaceAccess in the list to a row inflated from the layout given at
 * construction, and reuses a recycled row when there is one. The facility name is always set. The
 * address, grant label, plates and validity each go through setOptionalText, which hides the view
 * when there is no text. labelled and formatValidity turn raw values into display text, or into
 * null when there is nothing to show.
 */
package com.syvemex.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvemex.common.R;
import com.syvemex.common.server.model.ServerParkingSpaceAccess;
import com.syvemex.common.util.Helper;

import java.text.ParseException;
import java.util.List;

/**
 * Rows of the user's access grants and reservations: facility, address, grant label, car plates
 * and validity.
 */
public class AccessGrantAdapter extends ArrayAdapter<ServerParkingSpaceAccess> {

    /**
     * This is the layout inflated for new rows. It is also passed to ArrayAdapter's constructor.
     */
    private final int layoutResource;

    public AccessGrantAdapter(Context context, int layoutResource, List<ServerParkingSpaceAccess> accesses) {
        super(context, layoutResource, accesses);
        this.layoutResource = layoutResource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // There is no view holder, so every bind looks up its views again with findViewById.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        ServerParkingSpaceAccess access = getItem(position);

        ((TextView) row.findViewById(R.id.access_grant_facility)).setText(access.getFacilityName());
        setOptionalText(row.findViewById(R.id.access_grant_address), access.getFacilityAddress());

        // For a cancelled grant labelled "Monthly", the text becomes "Monthly (" plus the
        // cancelled string plus ")". A cancelled grant with no label shows the cancelled string
        // alone.
        String label = access.getGrantLabel();
        if (access.isCancelled()) {
            label = Helper.isNullOrEmpty(label)
                    ? getContext().getString(R.string.access_grant_cancelled)
                    : label + " (" + getContext().getString(R.string.access_grant_cancelled) + ")";
        }
        setOptionalText(row.findViewById(R.id.access_grant_label), label);

        // A null list hides the row; ["A1", "B2"] is shown as "A1, B2" inside the car-plates
        // format.
        List<String> plates = access.getCarPlates();
        setOptionalText(row.findViewById(R.id.access_grant_car_plates),
                labelled(R.string.access_grant_car_plates, plates == null ? null : TextUtils.join(", ", plates)));

        setOptionalText(row.findViewById(R.id.access_grant_validity),
                labelled(R.string.access_validity, formatValidity(access.getStartTime(), access.getEndTime())));
        return row;
    }

    /**
     * Times arrive as ISO text; a missing end shows the start alone, and text that does not parse
     * is shown as sent.
     */
    private String formatValidity(String start, String end) {
        // Without a start there is no validity text, even when an end is present.
        if (Helper.isNullOrEmpty(start)) {
            return null;
        }
        try {
            if (Helper.isNullOrEmpty(end)) {
                return Helper.formatDateTimeString(getContext(), start);
            }
            return Helper.formatDateTimeRange(getContext(), start, end);
        } catch (ParseException e) {
            // If either time fails to parse, both raw texts are shown, joined by " - ".
            return Helper.isNullOrEmpty(end) ? start : start + " - " + end;
        }
    }

    /**
     * Puts a value into its labelled text, e.g. "Valid: ..."; no value gives no text.
     */
    private String labelled(int formatResource, String value) {
        return Helper.isNullOrEmpty(value) ? null : getContext().getString(formatResource, value);
    }

    /**
     * Text and visibility are both set on every bind, so a recycled row never keeps the previous
     * item's text or hidden state.
     */
    private static void setOptionalText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(Helper.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
