package com.syvemex.common.ui.sharingModule

/** Publishes transient error messages from the rules/grant loading pipeline. */
internal fun SharingModuleViewModel.reportRulesError(text: String) {
    // Clears the refresh indicator too, so a failed load does not leave the spinner running.
    errorResult.value = text
    isRefreshingResult.value = false
}
