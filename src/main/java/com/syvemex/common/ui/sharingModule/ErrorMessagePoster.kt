/*
 * Publishes the given message on the view model's errorResult, then sets isRefreshingResult to
 * false so refreshing stops.
 */
package com.syvemex.common.ui.sharingModule

class ErrorMessagePoster(private val viewModel: SharingModuleViewModel) {
    operator fun invoke(message: String) {
        viewModel.errorResult.value = message
        viewModel.isRefreshingResult.value = false
    }
}
