/*
 * Immutable record of sharing rule dates, lock and preview flags, a day count, and grant length
 * limits in minutes.
 */
package com.syvemex.common.server.model.data

import java.util.Date

data class SharingRulesData(
    val applySharingRulesOn: Date,
    val startPeriod: Date,
    val endPeriod: Date,
    val endActualGrantPeriod: Date,
    val endRequestGrantPeriod: Date,
    val isSharedGroupLocked: Boolean,
    val isPreviewSharing: Boolean,
    val totalDays: Int,
    val maxGrantLengthInMinutes: Int,
    val minGrantLengthInMinutes: Int
)
