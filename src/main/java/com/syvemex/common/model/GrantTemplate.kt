package com.syvemex.common.model

/**
 * Last used grant request times, stored as JSON in preferences; the JSON keys are the property
 * names.
 */
data class GrantTemplate(
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int,
    val isAllDay: Boolean,
    val minGrantLengthInMinutes: Int,
    val maxGrantLengthInMinutes: Int
)
