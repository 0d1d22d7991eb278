/*
 * Builds ProfileViewModel instances, passing in the auth state manager and configuration its
 * constructor requires.
 */
package teltano.lakoparkiraj.com.teltano.ui.profile;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;

public class ProfileViewModelFactory implements ViewModelProvider.Factory{
    private AuthStateManager authStateManager;
    private Configuration configuration;

    ProfileViewModelFactory(AuthStateManager authStateManager, Configuration configuration){
        super();
        this.authStateManager = authStateManager;
        this.configuration = configuration;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Any requested class gets a ProfileViewModel, so the unchecked cast holds only when that
        // class is asked for.
        return (T) new ProfileViewModel(authStateManager, configuration);
    }
}
