package com.syvemex.common.server.repository

import com.syvemex.common.account.AuthStateManager

/**
 * Shared state of the repositories. Paths are appended to baseUrl directly, so it must end with a
 * slash. clientId is accepted for the callers' argument list and not read.
 */
open class RepositoryBase(manager: AuthStateManager, baseUrl: String, clientId: String) {
    @JvmField
    val baseUrl: String = baseUrl

    @JvmField
    val mAuthStateManager: AuthStateManager = manager
}
