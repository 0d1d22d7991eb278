package com.syvemex.common.server.model.response

import com.google.gson.annotations.SerializedName

/**
 * List of grant requests as returned by the server.
 */
data class GrantRequestResponse(
    @SerializedName("grantRequests")
    var grantRequests: List<GrantRequestItemResponse>
)
