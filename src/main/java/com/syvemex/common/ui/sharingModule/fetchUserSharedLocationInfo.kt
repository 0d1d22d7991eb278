package com.syvemex.common.ui.sharingModule

import android.content.Context
import com.syvemex.common.ui.viewModels.states.ResultState

/** Fetches current user's shared location record, if available. */
internal suspend fun SharingModuleViewModel.fetchUserSharedLocationInfo(context: Context): ResultState? {
    // Null without a repository, distinct from a ResultState describing an error.
    return sharingRepository?.getUserSharedLocationInfo(context, productId)
}
