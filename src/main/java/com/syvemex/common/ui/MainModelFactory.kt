/*
 * Builds a MainViewModel from the given auth state manager and configuration, casting it to the
 * requested type whatever modelClass names.
 */
package com.syvemex.common.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration
import com.syvemex.common.ui.viewModels.MainViewModel

class MainModelFactory(
    private val authStateManager: AuthStateManager,
    private val configuration: Configuration
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return MainViewModel(authStateManager, configuration) as T
    }
}
