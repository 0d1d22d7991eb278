/*
 * Loads the user's parking space access list on a single worker thread and exposes it, with a
 * loading flag, through LiveData. load and reload queue the same fetch, and since the executor has
 * one thread, fetches run one after another in request order.
 */
package com.syvemex.common.ui.grants;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.server.model.ServerParkingSpaceAccess;
import com.syvemex.common.server.repository.ParkingSpaceAccessRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccessGrantsViewModel extends ViewModel {
    private ParkingSpaceAccessRepository repository;
    private MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private MutableLiveData<Integer> messageResId = new MutableLiveData<>();
    private MutableLiveData<List<ServerParkingSpaceAccess>> parkingSpaceAccesses = new MutableLiveData<>();
    private String userId;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    AccessGrantsViewModel(AuthStateManager authStateManager, Configuration configuration, String userId) {
        repository = new ParkingSpaceAccessRepository(authStateManager, configuration.getApiUri(), configuration.getClientId());
        this.userId = userId;
    }

    LiveData<Boolean> getLoading(){
        return loading;
    }

    public LiveData<Integer> getMessageResId() { return messageResId; }

    LiveData<List<ServerParkingSpaceAccess>> getParkingSpaceAccesses(){
        return parkingSpaceAccesses;
    }

    void load(Context context) {
        loading.postValue(true);
        executor.submit(() -> fetchAccesses(context));
    }

    void reload(Context context){
        load(context);
    }

    /**
     * Whatever the repository returns is posted, null included; loading goes false before the list
     * is posted, and the fragment turns a null list into an empty one.
     */
    private void fetchAccesses(Context context) {
        ArrayList<ServerParkingSpaceAccess> accesses = repository.getAccesses(context, userId);
        loading.postValue(false);
        parkingSpaceAccesses.postValue(accesses);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops new fetches, while one already queued still runs.
        executor.shutdown();
    }
}
