/*
 * Passes AuthStateManager and Configuration into MenuViewModel's constructor, which the default
 * factory cannot do.
 */
package com.syvemex.common.ui.menu

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration

@Suppress("UNCHECKED_CAST")
class MenuModelFactory(private val authStateManager: AuthStateManager, private val configuration: Configuration): ViewModelProvider.Factory {

    /**
     * Ignores modelClass and always returns a MenuViewModel cast to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return MenuViewModel(authStateManager, configuration) as T
    }
}
