/*
 * Groups the fetched grant requests by the day they start, gives each day at most one status icon,
 * and publishes a calendar model bounded by the rules' period. Afterwards it re-emits the current
 * selected date and UI data, and clears the refreshing flag.
 */
package com.syvemex.common.ui.sharingModule

import com.syvemex.common.R
import com.syvemex.common.server.model.data.GrantRequestData
import com.syvemex.common.server.model.data.GrantStatus
import com.syvemex.common.server.model.data.SharingRulesData
import com.syvemex.common.ui.sharingModule.SharingModuleViewModel.CalendarData
import com.syvemex.common.ui.sharingModule.SharingModuleViewModel.UiData
import com.syvemex.common.util.startOfDay
import java.util.Date

/** Builds UI calendar model from current request and rules payloads. */
internal fun SharingModuleViewModel.buildCalendarData(
    rules: SharingRulesData,
    requests: List<GrantRequestData>,
) {
    grantRequests = requests

    val indicators: MutableList<Pair<Date, Int>> = mutableListOf()
    // Keyed by start-of-day, so requests at 09:00 and 17:00 on one day share a single bucket.
    val groupedByDate = linkedMapOf<Date, MutableList<GrantRequestData>>()
    grantRequests.forEach { request ->
        val day = request.startAt.startOfDay()
        groupedByDate.getOrPut(day) { mutableListOf() }.add(request)
    }

    groupedByDate.forEach { (date, entries) ->
        if (entries.isEmpty()) return@forEach

        val hasRejected = entries.any { it.statusInfo.status == GrantStatus.REJECTED }
        if (hasRejected) {
            indicators.add(date to R.drawable.ic_calendar_rejected)
        }

        // Rejected outranks pending: a day with one rejected and one pending request shows only
        // the rejected icon.
        if (!hasRejected && entries.any { it.statusInfo.status == GrantStatus.PENDING }) {
            indicators.add(date to R.drawable.ic_calendar_pending)
        }

        // Days whose requests are all approved
        if (entries.all { it.statusInfo.status == GrantStatus.APPROVED }) {
            // The three checks exclude each other, so each day gets at most one icon.
            indicators.add(date to R.drawable.ic_calendar_approved)
        }
    }

    // Indicators are sorted by date, so the calendar always receives them in ascending day order.
    calendarData = CalendarData(
        rules.startPeriod,
        rules.endPeriod,
        indicators.sortedBy { it.first },
    )
    dateChangedResult.value = currentSelectedDate
    uiResult.value = UiData(calendarData, currentSelectedDate)
    isRefreshingResult.value = false
}
