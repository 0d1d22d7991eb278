/*
 * Loads the user's access grants from the server on a single background thread and exposes the
 * list, a loading flag and a message id as LiveData. Loading starts as soon as the view model is
 * created, and refresh queues the same load again; queued loads run one after another.
 */
package teltano.lakoparkiraj.com.teltano.ui.grants;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import teltano.lakoparkiraj.com.teltano.server.model.ServerParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.repository.ParkingSpaceAccessRepository;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccessGrantsViewModel extends ViewModel {

    private ParkingSpaceAccessRepository repository;

    private String userId;
    private MutableLiveData<List<ServerParkingSpaceAccess>> accessList = new MutableLiveData<>();
    private MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private MutableLiveData<Integer> message = new MutableLiveData<>();
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    AccessGrantsViewModel(AuthStateManager authStateManager, Configuration configuration,
                          String userId) {
        this.repository = new ParkingSpaceAccessRepository(authStateManager, configuration);
        this.userId = userId;
        // The first load starts here, before any observer is attached; LiveData delivers the
        // latest posted value to an observer when it subscribes.
        startLoadingAccess();
    }

    private void loadAccessList() {
        ArrayList<ServerParkingSpaceAccess> access = repository.fetchUserAccessGrants(userId);
        // Loading is cleared before the list is posted, so observers see the progress bar hidden
        // first and then the new list.
        loading.postValue(false);
        accessList.postValue(access);
    }

    private void startLoadingAccess() {
        loading.postValue(true);
        executor.submit(this::loadAccessList);
    }

    public LiveData<Integer> getMessage() {
        return message;
    }

    LiveData<List<ServerParkingSpaceAccess>> getAccessList() {
        return accessList;
    }

    void refresh() {
        startLoadingAccess();
    }

    LiveData<Boolean> getLoading() {
        return loading;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops accepting new tasks; a load that was already submitted still runs to its end.
        executor.shutdown();
    }
}
