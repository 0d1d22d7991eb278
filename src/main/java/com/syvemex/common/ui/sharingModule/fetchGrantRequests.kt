package com.syvemex.common.ui.sharingModule

import android.content.Context
import com.syvemex.common.ui.viewModels.states.ResultState

/** Fetches the grant requests for the product, or null without a repository. */
internal suspend fun SharingModuleViewModel.fetchGrantRequests(context: Context): ResultState? {
    // A null result means no repository is set, not that the request failed.
    return sharingRepository?.getGrantRequests(context, productId)
}
