/*
 * Signals that work is done: emits Unit on the view model's refreshResult, then sets
 * isRefreshingResult to false.
 */
package com.syvemex.common.ui.sharingModule

class DeleteDoneNotifier(private val viewModel: SharingModuleViewModel) {
    operator fun invoke() {
        // finished
        viewModel.refreshResult.value = Unit
        viewModel.isRefreshingResult.value = false
    }
}
