package com.syvemex.common.ui.sharingModule

import androidx.lifecycle.MutableLiveData

/** Creates the live data that tells whether the sharing UI is locked. */
internal fun createLockUiResult(): MutableLiveData<Boolean> = MutableLiveData()
