/*
 * Gson response that reports whether a grant edit succeeded, with a message.
 */
package com.syvemex.common.server.model.response

import com.google.gson.annotations.SerializedName

data class EditGrantResponse(
    @SerializedName("successful")
    var successful: Boolean,

    @SerializedName("message")
    var message: String,
)
