/*
 * Builds AccessGrantsViewModel from the auth state, configuration and user id it was given, so the
 * view model provider can create a view model that needs constructor arguments.
 */
package teltano.lakoparkiraj.com.teltano.ui.grants;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;

public class AccessGrantsModelFactory implements ViewModelProvider.Factory {
    private AuthStateManager authStateManager;
    private Configuration configuration;
    private String userId;

    AccessGrantsModelFactory(AuthStateManager authStateManager, Configuration configuration,
                             String userId) {
        this.authStateManager = authStateManager;
        this.configuration = configuration;
        this.userId = userId;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The requested class is not checked: every call returns a new AccessGrantsViewModel cast
        // to T.
        return (T) new AccessGrantsViewModel(authStateManager, configuration, userId);
    }
}
