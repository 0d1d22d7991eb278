/*
 * Builds DashboardViewModel with the auth state manager, configuration and device ID, which the
 * default ViewModel factory cannot supply.
 */
package com.syvemex.common.ui.dashboard;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;

public class DashboardModelFactory implements ViewModelProvider.Factory {

    private final AuthStateManager authStateManager;
    private final Configuration configuration;
    private final String deviceId;

    DashboardModelFactory(AuthStateManager authStateManager, Configuration configuration, String deviceId) {

        this.authStateManager = authStateManager;
        this.configuration = configuration;
        this.deviceId = deviceId;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Each call creates a new DashboardViewModel from the stored values and casts it to T
        // without checking modelClass.
        return (T) new DashboardViewModel(authStateManager, configuration, deviceId);
    }
}
