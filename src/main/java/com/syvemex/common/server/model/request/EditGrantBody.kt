/*
 * Gson request body that sends a product, keyed as productId, with its grant requests to edit.
 */
package com.syvemex.common.server.model.request

import com.google.gson.annotations.SerializedName

data class EditGrantBody(
    @SerializedName("productId")
    val id: String,

    @SerializedName("grantRequests")
    val grantRequests: List<GrantRequestBody>
)
