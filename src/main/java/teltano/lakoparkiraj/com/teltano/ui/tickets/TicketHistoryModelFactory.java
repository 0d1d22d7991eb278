/*
 * Builds TicketHistoryViewModel instances, passing in the auth state manager and configuration its
 * constructor requires.
 */
package teltano.lakoparkiraj.com.teltano.ui.tickets;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;

public class TicketHistoryModelFactory implements ViewModelProvider.Factory {
    private AuthStateManager authStateManager;
    private Configuration configuration;

    TicketHistoryModelFactory(AuthStateManager authStateManager, Configuration configuration){
        super();
        this.authStateManager = authStateManager;
        this.configuration = configuration;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // modelClass is ignored, so the unchecked cast holds only when TicketHistoryViewModel is
        // the class requested.
        return (T) new TicketHistoryViewModel(authStateManager, configuration);
    }
}
