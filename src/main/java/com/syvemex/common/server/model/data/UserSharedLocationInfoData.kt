/*
 * Holds an optional priority level and an optional preferred parking space level and number.
 */
package com.syvemex.common.server.model.data

data class UserSharedLocationInfoData(
    val priorityLevel: Int?,
    val preferredParkingSpaceLevel: Int?,
    val preferredParkingSpaceNumber: String?
)
