/*
 * Gson response item with the same JSON keys as GrantRequestBody, except that id is non-null here
 * and only reservationCode may be null; every property is var.
 */
package com.syvemex.common.server.model.response

import com.google.gson.annotations.SerializedName

data class GrantRequestItemResponse(
    @SerializedName("id")
    var id: String,

    @SerializedName("startAt")
    var startAt: String,

    @SerializedName("endAt")
    var endAt: String,

    @SerializedName("reservationCode")
    var reservationCode: String?,

    @SerializedName("isDeleted")
    var isDeleted: Boolean,

    @SerializedName("isFinalized")
    var isFinalized: Boolean,

    @SerializedName("canBeModified")
    var canBeModified: Boolean
)
