/*
 * Supplies ViewModelProvider with a SharingModuleViewModel built from the auth state manager and
 * configuration this factory holds.
 */
package com.syvemex.common.ui.sharingModule

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration

/**
 * Factory for the [SharingModuleViewModel].
 */
class SharingModuleModelFactory(
    private val mAuthStateManager: AuthStateManager, private val mConfiguration: Configuration
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not consulted, so each call returns a new SharingModuleViewModel cast to
        // T, sharing the same two dependencies.
        return SharingModuleViewModel(mAuthStateManager, mConfiguration) as T
    }
}
