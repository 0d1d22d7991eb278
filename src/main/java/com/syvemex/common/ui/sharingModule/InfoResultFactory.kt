/*
 * Each invoke creates a new, empty MutableLiveData carrying SharingInfoData wrapped in an
 * EventWrapper; it holds nothing until a caller posts a value.
 */
package com.syvemex.common.ui.sharingModule

import androidx.lifecycle.MutableLiveData
import com.syvemex.common.model.SharingInfoData
import com.syvemex.common.ui.EventWrapper

object InfoResultFactory : Function0<MutableLiveData<EventWrapper<SharingInfoData>>> {
    override fun invoke(): MutableLiveData<EventWrapper<SharingInfoData>> = MutableLiveData()
}
