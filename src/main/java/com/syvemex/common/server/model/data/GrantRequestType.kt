package com.syvemex.common.server.model.data

/**
 * Kind of grant request the sharing rules allow: whole days or part of a day.
 */
enum class GrantRequestType {
    /**
     * Declared first, so it has ordinal 0. Reordering changes ordinal() and compareTo.
     */
    ALL_DAY,
    PART_OF_DAY
}
