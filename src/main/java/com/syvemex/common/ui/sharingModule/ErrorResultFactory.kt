/*
 * Each invoke creates a new, empty MutableLiveData that holds a String.
 */
package com.syvemex.common.ui.sharingModule

import androidx.lifecycle.MutableLiveData

object ErrorResultFactory : Function0<MutableLiveData<String>> {
    override fun invoke(): MutableLiveData<String> = MutableLiveData()
}
