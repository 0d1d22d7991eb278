/*
 * Each invocation returns a new, empty MutableLiveData<Unit>; nothing is cached.
 */
package com.syvemex.common.ui.sharingModule

import androidx.lifecycle.MutableLiveData

internal object SharingModuleRefreshResult : () -> MutableLiveData<Unit> {
    override fun invoke(): MutableLiveData<Unit> = MutableLiveData()
}
