/*
 * Saves the start and end times, the all-day flag and the view model's grant length limits as one
 * GrantTemplate in preferences, then signals completion to the view model.
 */
package com.syvemex.common.ui.sharingModule

import android.content.Context
import com.syvemex.common.model.GrantTemplate
import com.syvemex.common.util.PrefHelper
import com.syvemex.common.util.getHour
import com.syvemex.common.util.getMinute
import java.util.Date

class SaveGrantTemplate(
    private val context: Context,
    private val startRef: Date,
    private val endRef: Date,
    private val allDay: Boolean,
    private val viewModel: SharingModuleViewModel
) {
    operator fun invoke() {
        // Only getHour and getMinute of each reference date go into the template, so the calendar
        // day of startRef and endRef is not kept.
        PrefHelper(context).putObject(
            key = "key:grant_request_template",
            data = GrantTemplate(
                startRef.getHour(), startRef.getMinute(),
                endRef.getHour(), endRef.getMinute(),
                allDay,
                viewModel.sharingRulesData.minGrantLengthInMinutes,
                viewModel.sharingRulesData.maxGrantLengthInMinutes
            )
        )

        // finished
        viewModel.refreshResult.value = Unit
        // Refreshing is cleared only after the preferences write and the refresh signal, so it
        // stays true while the template is being stored.
        viewModel.isRefreshingResult.value = false
    }
}
