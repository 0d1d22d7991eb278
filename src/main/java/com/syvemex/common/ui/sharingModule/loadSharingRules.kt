/*
 * Applies fetched rules and their accompanying results in order: it stores the rules, and a locked
 * group locks the UI and stops refreshing without applying the other results. Otherwise it
 * unlocks, passes location info to SharingInfoLoader, and builds the calendar from requests or
 * reports their error.
 */
package com.syvemex.common.ui.sharingModule

import android.content.Context
import com.syvemex.common.server.model.data.GrantRequestData
import com.syvemex.common.server.model.data.SharingRulesData
import com.syvemex.common.server.model.data.UserSharedLocationInfoData
import com.syvemex.common.ui.viewModels.states.ResultState
import com.syvemex.common.ui.viewModels.states.onError
import com.syvemex.common.ui.viewModels.states.onSuccess

internal suspend fun SharingModuleViewModel.loadSharingRules(
    rules: SharingRulesData,
    locationResult: ResultState?,
    grantRequestsResult: ResultState?,
    context: Context,
) {
    sharingRulesData = rules

    // The early return leaves the location and grant results unapplied.
    if (sharingRulesData.isSharedGroupLocked) {
        lockUiResult.value = true
        isRefreshingResult.value = false
        return
    }

    lockUiResult.value = false

    // A null result or a failed location load is skipped without any error report.
    locationResult?.onSuccess<UserSharedLocationInfoData> { SharingInfoLoader(context, this)(it) }
    // Grant request errors surface through reportGrantError; rules are stored before either result
    // is applied.
    grantRequestsResult
        ?.onSuccess<List<GrantRequestData>> { buildCalendarData(rules, it) }
        ?.onError { reportGrantError(it) }
}
