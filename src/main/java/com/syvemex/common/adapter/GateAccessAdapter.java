/*
 * Binds each ClientParkingSpaceAccess to a row inflated from the layout given at construction, and
 * reuses a recycled row when there is one. The facility name and gate label are always set. The
 * gate label's text colour comes from the item's hex colour through gateColor. The address,
 * reservation code and validity are optional lines that are hidden when empty, and labelled
 * formats them.
 */
package com.syvemex.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvemex.common.R;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.util.Helper;

import java.util.List;

/**
 * Rows of gates the user may open, one per gate and reservation pair: facility, coloured gate
 * label, address, reservation code and validity.
 */
public class GateAccessAdapter extends ArrayAdapter<ClientParkingSpaceAccess> {

    private final int layoutResource;

    public GateAccessAdapter(Context context, int layoutResource, List<ClientParkingSpaceAccess> spaces) {
        super(context, layoutResource, spaces);
        this.layoutResource = layoutResource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // There is no view holder, so the views are looked up again on every bind.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        ClientParkingSpaceAccess space = getItem(position);

        ((TextView) row.findViewById(R.id.gate_access_facility)).setText(space.getFacilityName());

        TextView gateLabel = row.findViewById(R.id.gate_access_gate_label);
        gateLabel.setText(space.getGateLabel());
        // A missing or malformed colour keeps the layout's colour.
        gateLabel.setTextColor(gateColor(space.getGateColor(), gateLabel.getCurrentTextColor()));

        setOptionalText(row.findViewById(R.id.gate_access_address), space.getFacilityAddress());
        setOptionalText(row.findViewById(R.id.gate_access_reservation_code),
                labelled(R.string.gate_access_reservation_code, space.getReservationCode()));

        // Validity cases: with both times the text is "start - end", and with only an end it is
        // the end alone. With only a start, or with neither time, the validity line is hidden.
        String validity = null;
        if (space.getStartTime() != null && space.getEndTime() != null) {
            validity = Helper.formatDateTime(getContext(), space.getStartTime()) + " - "
                    + Helper.formatDateTime(getContext(), space.getEndTime());
        } else if (space.getEndTime() != null) {
            validity = Helper.formatDateTime(getContext(), space.getEndTime());
        }
        setOptionalText(row.findViewById(R.id.gate_access_validity),
                labelled(R.string.access_validity, validity));
        return row;
    }

    /**
     * The hex comes without a '#', so one is prepared before parsing. For example, "FF8800"
     * becomes "#FF8800". Text that parseColor rejects raises IllegalArgumentException, and the
     * fallback is returned instead.
     */
    private static int gateColor(String hex, int fallback) {
        if (Helper.isNullOrEmpty(hex)) {
            return fallback;
        }
        try {
            return Color.parseColor('#' + hex);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Puts a value into its labelled text, e.g. "Valid: ..."; no value gives no text.
     */
    private String labelled(int formatResource, String value) {
        return Helper.isNullOrEmpty(value) ? null : getContext().getString(formatResource, value);
    }

    /**
     * Text and visibility are both reset on every bind, so a recycled row does not keep the
     * previous item's values.
     */
    private static void setOptionalText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(Helper.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
