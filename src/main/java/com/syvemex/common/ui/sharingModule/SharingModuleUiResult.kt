/*
 * Each invocation returns a new, empty MutableLiveData for SharingModuleViewModel.UiData.
 */
package com.syvemex.common.ui.sharingModule

import androidx.lifecycle.MutableLiveData

internal object SharingModuleUiResult : () -> MutableLiveData<SharingModuleViewModel.UiData> {
    override fun invoke(): MutableLiveData<SharingModuleViewModel.UiData> = MutableLiveData()
}
