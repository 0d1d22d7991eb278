/*
 * Supplies AccessGrantsViewModel with the auth state, configuration and user id its constructor
 * needs, and create returns that view model whatever class is requested.
 */
package com.syvemex.common.ui.grants;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;

public class AccessGrantsModelFactory implements ViewModelProvider.Factory {
    private AuthStateManager authStateManager;
    private Configuration configuration;
    private String userId;

    AccessGrantsModelFactory(AuthStateManager authStateManager, Configuration configuration, String userId){
        this.authStateManager = authStateManager;
        this.configuration = configuration;
        this.userId = userId;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> type) {
        return (T) new AccessGrantsViewModel(authStateManager, configuration, userId);
    }
}
