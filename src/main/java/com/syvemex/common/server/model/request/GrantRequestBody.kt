/*
 * Gson request item for one grant period, with start and end times as plain strings and three
 * status flags; id and reservationCode may be null.
 */
package com.syvemex.common.server.model.request

import com.google.gson.annotations.SerializedName

data class GrantRequestBody(
    @SerializedName("id")
    val id: String?,

    @SerializedName("startAt")
    val startAt: String,

    @SerializedName("endAt")
    val endAt: String,

    @SerializedName("reservationCode")
    val reservationCode: String?,

    @SerializedName("isDeleted")
    val isDeleted: Boolean,

    @SerializedName("isFinalized")
    val isFinalized: Boolean,

    @SerializedName("canBeModified")
    val canBeModified: Boolean
)
