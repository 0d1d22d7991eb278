/*
 * Each invoke creates a new MutableLiveData for a Boolean that starts with no value, so reading it
 * before a post gives null.
 */
package com.syvemex.common.ui.sharingModule

import androidx.lifecycle.MutableLiveData

object RefreshingResultFactory : Function0<MutableLiveData<Boolean>> {
    override fun invoke(): MutableLiveData<Boolean> = MutableLiveData()
}
