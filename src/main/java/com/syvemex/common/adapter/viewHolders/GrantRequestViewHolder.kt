/*
 * Fills one grant request row from a GrantRequestData: the start day and uppercased short weekday,
 * either a fixed all-day label or a start–end time range, the status text with its drawable, and a
 * status-dependent colour on an indicator view. Tapping the row forwards the reservation code to
 * the listener that GrantRequestsAdapter passes in.
 */
package com.syvemex.common.adapter.viewHolders

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvemex.common.R
import com.syvemex.common.adapter.GrantRequestsAdapter
import com.syvemex.common.server.model.data.GrantRequestData
import com.syvemex.common.server.model.data.GrantStatus
import com.syvemex.common.util.formatDayOfMonth
import com.syvemex.common.util.formatShortWeekday
import com.syvemex.common.util.formatTime

class GrantRequestViewHolder(
    view: View,
    private val listener: GrantRequestsAdapter.GrantItemClickListener
) : RecyclerView.ViewHolder(view) {

    /**
     * Each view is looked up once, when the holder is created, and reused on every bind.
     */
    private val statusView: TextView = itemView.findViewById(R.id.y2)
    private val dateRangeView: TextView = itemView.findViewById(R.id.D3)
    private val startDateView: TextView = itemView.findViewById(R.id.g0)
    private val weekdayView: TextView = itemView.findViewById(R.id.h0)
    private val indicatorView: View = itemView.findViewById(R.id.z2)

    fun bind(data: GrantRequestData) {
        val context = itemView.context
        with(itemView.rootView) {
            // The click listener is set again on each bind so that it captures the current row's
            // data.
            setOnClickListener {
                data.reservationCode?.let { listener.onReservationClick(it) }
            }
        }
        with(startDateView) { text = formatDayOfMonth(data.startAt) }
        with(weekdayView) { text = formatShortWeekday(data.startAt).uppercase() }
        with(dateRangeView) {
            text =
                if (data.isAllDay)
                    context.getString(R.string.i)
                else
                    "${formatTime(data.startAt)} - ${formatTime(data.endAt)}"
        }
        with(statusView) {
            text = data.statusInfo.text
            // The arguments are left, top, right and bottom, so the status drawable sits to the
            // right of the text at its intrinsic size.
            setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(context, data.statusInfo.drawableId),
                null
            )
        }
        // Only these three statuses set a colour; any other status returns after the text fields
        // are already filled.
        when (data.statusInfo.status) {
            GrantStatus.APPROVED -> indicatorView.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.a
                )
            )
            GrantStatus.PENDING -> indicatorView.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.f
                )
            )
            GrantStatus.REJECTED -> indicatorView.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.g
                )
            )
            else -> return
        }
    }
}
