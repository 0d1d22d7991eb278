/*
 * Builds TicketHistoryViewModel instances for ViewModelProvider, passing in the stored auth state
 * manager and configuration.
 */
package com.syvemex.common.ui.tickets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration
import com.syvemex.common.ui.viewModels.TicketHistoryViewModel

class TicketHistoryModelFactory(
    private val mAuthStateManager: AuthStateManager,
    private val mConfiguration: Configuration
) : ViewModelProvider.Factory
{
    // modelClass is not consulted; the result is always a TicketHistoryViewModel cast to T.
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        TicketHistoryViewModel(mAuthStateManager, mConfiguration) as T
}
