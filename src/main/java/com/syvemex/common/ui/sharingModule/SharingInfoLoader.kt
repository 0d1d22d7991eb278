/*
 * Builds the display text for sharing info from the server's location data and the view model's
 * sharing rules, then stores the result on the view model. The title comes from a preference
 * filled into a string resource, and the valid-date range uses the start of the sharing period and
 * the end of the actual grant period. A line naming when the rules apply is added in only one
 * case, and the view model formats the duration limits. Each call replaces sharingInfoData.
 */
package com.syvemex.common.ui.sharingModule

import android.content.Context
import com.syvemex.common.R
import com.syvemex.common.model.SharingInfoData
import com.syvemex.common.server.model.data.UserSharedLocationInfoData
import com.syvemex.common.util.PrefHelper
import com.syvemex.common.util.formatShortDate
import com.syvemex.common.util.formatTime

class SharingInfoLoader(
    private val context: Context,
    private val viewModel: SharingModuleViewModel
) {
    operator fun invoke(data: UserSharedLocationInfoData) {
        // set sharing location title

        val title = String.format(context.getString(R.string.sharing_info_title), PrefHelper(context).getString("key:sharing_module_title"))

        // use local sharing rules to calculate date periods
        val validDated = String.format(
            context.getString(R.string.sharing_valid_dates),
            formatShortDate(viewModel.sharingRulesData.startPeriod),
            formatShortDate(viewModel.sharingRulesData.endActualGrantPeriod)
        )

        // The != test in Kotlin compares by equals, not identity; when the two period ends are
        // equal, validTimed stays null and SharingInfoData receives null for it.
        var validTimed: String? = null
        // the date the sharing rules apply on is only shown when the actual
        // grant period ends before the end of the sharing period
        if (viewModel.sharingRulesData.endActualGrantPeriod != viewModel.sharingRulesData.endPeriod) {
            // The text passed to sharing_rules_apply_on is the short date, a space, the separator
            // string, a space, then the time of applySharingRulesOn.
            validTimed = context.getString(
                R.string.sharing_rules_apply_on,
                formatShortDate(viewModel.sharingRulesData.applySharingRulesOn) + " "
                        + context.getString(R.string.date_time_separator) + " " +
                        formatTime(viewModel.sharingRulesData.applySharingRulesOn)
            )
        }

        val priorityLevel = data.priorityLevel
        val preferredParkingSpaceNumber = data.preferredParkingSpaceNumber
        val preferredParkingSpaceLevel = data.preferredParkingSpaceLevel
        // The minimum and maximum lengths are stored in minutes in the rules and are turned into
        // display text by the view model's formatDuration.
        val minEventDuration = viewModel.formatDuration(context, viewModel.sharingRulesData.minGrantLengthInMinutes)
        val maxEventDuration = viewModel.formatDuration(context, viewModel.sharingRulesData.maxGrantLengthInMinutes)

        val sharingInfoData = SharingInfoData(
            title,
            priorityLevel,
            preferredParkingSpaceNumber,
            preferredParkingSpaceLevel,
            minEventDuration,
            maxEventDuration,
            validDated,
            validTimed
        )

        // The result is only assigned here; nothing in this class returns it or posts it to a
        // LiveData.
        viewModel.sharingInfoData = sharingInfoData
    }
}
