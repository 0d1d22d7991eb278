/*
 * Each invoke creates a new, empty MutableLiveData for the view model's GrantsResult type, with no
 * starting value.
 */
package com.syvemex.common.ui.sharingModule

import androidx.lifecycle.MutableLiveData

object FilteredGrantsResultFactory : Function0<MutableLiveData<SharingModuleViewModel.GrantsResult>> {
    override fun invoke(): MutableLiveData<SharingModuleViewModel.GrantsResult> = MutableLiveData()
}
