/*
 * Gson response with a user's priority level and preferred parking space level and number, each of
 * which may be null.
 */
package com.syvemex.common.server.model.response

import com.google.gson.annotations.SerializedName

data class UserSharedLocationInfoResponse(
    @SerializedName("priorityLevel")
    var priorityLevel: Int?,

    @SerializedName("preferredParkingSpaceLevel")
    var preferredParkingSpaceLevel: Int?,

    @SerializedName("preferredParkingSpaceNumber")
    var preferredParkingSpaceNumber: String?,
)
