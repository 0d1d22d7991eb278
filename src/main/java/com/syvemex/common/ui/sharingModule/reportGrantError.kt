package com.syvemex.common.ui.sharingModule

/** Publishes an error from loading the page data and stops the refresh indicator. */
internal fun SharingModuleViewModel.reportGrantError(text: String) {
    // Stopping the refresh here mirrors the success path in buildCalendarData.
    errorResult.value = text
    isRefreshingResult.value = false
}
