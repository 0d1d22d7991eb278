/*
 * Gson response that describes sharing rules: period boundaries as strings, lock and preview
 * flags, a day count and limits on grant length.
 */
package com.syvemex.common.server.model.response

import com.google.gson.annotations.SerializedName

/**
 * Several Kotlin names differ from their JSON keys, such as startPeriod for currentPeriodStartAt;
 * maxGrantLength and minGrantLength hold minutes.
 */
data class SharingRulesResponse(
    @SerializedName("applySharingRulesOn")
    var applySharingRulesOn: String,

    @SerializedName("currentPeriodStartAt")
    var startPeriod: String,

    @SerializedName("currentPeriodEndAt")
    var endPeriod: String,

    @SerializedName("actualGrantsPeriodEndAt")
    var endActualGrantPeriod: String,

    @SerializedName("requestGrantsPeriodEndAt")
    var endRequestGrantPeriod: String,

    @SerializedName("sharedGroupLocked")
    var isSharedGroupLocked: Boolean,

    @SerializedName("previewSharingMode")
    var isPreviewSharing: Boolean,

    @SerializedName("totalNumberOfDays")
    var totalDays: Int,

    @SerializedName("maxGrantLengthInMinutes")
    var maxGrantLength: Int,

    @SerializedName("minGrantLengthInMinutes")
    var minGrantLength: Int
)
