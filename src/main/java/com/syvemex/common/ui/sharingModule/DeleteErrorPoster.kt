/*
 * Reports a failure by publishing the message on the view model's errorResult and setting
 * isRefreshingResult to false.
 */
package com.syvemex.common.ui.sharingModule

class DeleteErrorPoster(private val viewModel: SharingModuleViewModel) {
    operator fun invoke(message: String) {
        viewModel.errorResult.value = message
        viewModel.isRefreshingResult.value = false
    }
}
