/*
 * Immutable grant request record: start and end times, an optional reservation code, state flags
 * and the status shown to the user.
 */
package com.syvemex.common.server.model.data

import java.util.Date

data class GrantRequestData(
    val id: String,
    val startAt: Date,
    val endAt: Date,
    val reservationCode: String?,
    val isDeleted: Boolean,
    val isFinalized: Boolean,
    val canBeModified: Boolean,
    val statusInfo: StatusInfo,
    val canBeEdited: Boolean,
    val isAllDay: Boolean
)
