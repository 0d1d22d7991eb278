/*
 * Groups the status text, drawable resource id and grant status shown together.
 */
package com.syvemex.common.server.model.data

data class StatusInfo(
    val text: String,
    val drawableId: Int,
    val status: GrantStatus
)
