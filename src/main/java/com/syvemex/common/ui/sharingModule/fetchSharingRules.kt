package com.syvemex.common.ui.sharingModule

import android.content.Context
import com.syvemex.common.ui.viewModels.states.ResultState

/** Fetches sharing permission rules that drive date-range and lock behavior. */
internal suspend fun SharingModuleViewModel.fetchSharingRules(context: Context): ResultState? {
    // Null when no repository exists; callers must treat this as nothing loaded.
    return sharingRepository?.getSharingRules(context, productId)
}
