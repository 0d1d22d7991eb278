package com.syvemex.common.server.model.data

/**
 * State of a grant request as ParkingSharingRepository derives it from the server's flags.
 */
enum class GrantStatus {
    /**
     * Declared first, so it has ordinal 0. Reordering changes ordinal() and compareTo.
     */
    PENDING,
    APPROVED,
    REJECTED
}
