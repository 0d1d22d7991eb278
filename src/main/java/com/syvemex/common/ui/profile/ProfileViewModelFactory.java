/*
 * Builds ProfileViewModel with the AuthStateManager and Configuration its constructor needs.
 * create returns a ProfileViewModel whatever class is requested.
 */
package com.syvemex.common.ui.profile;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;

public class ProfileViewModelFactory implements ViewModelProvider.Factory {
    private AuthStateManager authStateManager;
    private Configuration configuration;

    public ProfileViewModelFactory(AuthStateManager authStateManager, Configuration configuration) {
        this.authStateManager = authStateManager;
        this.configuration = configuration;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> aClass) {
        return (T) new ProfileViewModel(authStateManager, configuration);
    }
}
