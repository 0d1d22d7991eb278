/*
 * Each invoke creates a new, empty MutableLiveData whose value is an EventWrapper around a
 * ServerParkingSpaceAccess that may be null; no value is set until a caller posts one.
 */
package com.syvemex.common.ui.sharingModule

import androidx.lifecycle.MutableLiveData
import com.syvemex.common.server.model.ServerParkingSpaceAccess
import com.syvemex.common.ui.EventWrapper

object GrantAccessResultFactory : Function0<MutableLiveData<EventWrapper<ServerParkingSpaceAccess?>>> {
    override fun invoke(): MutableLiveData<EventWrapper<ServerParkingSpaceAccess?>> = MutableLiveData()
}
