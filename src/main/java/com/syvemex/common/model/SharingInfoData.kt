/*
 * Immutable holder of sharing settings; the fields typed as nullable may be absent.
 */
package com.syvemex.common.model

data class SharingInfoData(
    val title: String,
    val priority: Int?,
    val preferredSpace: String?,
    val preferredLevel: Int?,
    val minGrantRequestPeriod: String,
    val maxGrantRequestPeriod: String,
    val immediatelyNote: String,
    val scheduledNote: String?
)
