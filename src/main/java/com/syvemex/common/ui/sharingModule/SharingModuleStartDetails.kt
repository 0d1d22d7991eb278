/*
 * Both functions end a reservation refresh on the view model: one posts the matching access, the
 * other an error text, and each then clears the refreshing flag.
 */
package com.syvemex.common.ui.sharingModule

import com.syvemex.common.server.model.ServerParkingSpaceAccess
import com.syvemex.common.ui.EventWrapper

internal suspend fun showReservationAccess(
    viewModel: SharingModuleViewModel,
    reservationCode: String,
    accesses: ArrayList<ServerParkingSpaceAccess>
) {
    // No match posts nothing.
    accesses.firstOrNull { it.reservationCode == reservationCode }
        ?.let { viewModel.grantAccessResult.postValue(EventWrapper(it)) }
    viewModel.isRefreshingResult.postValue(false)
}

internal suspend fun showReservationError(
    viewModel: SharingModuleViewModel,
    error: String
) {
    viewModel.errorResult.postValue(error)
    viewModel.isRefreshingResult.postValue(false)
}
