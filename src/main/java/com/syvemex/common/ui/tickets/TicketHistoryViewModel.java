/*
 * Loads ticket status entries through a repository on a background thread and publishes the list,
 * a loading flag and an error resource id as LiveData. The constructor starts the first load at
 * once, so fetching begins as soon as the model exists.
 */
package com.syvemex.common.ui.tickets;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.server.model.StatusModel;
import com.syvemex.common.server.repository.GateAccessRepository;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TicketHistoryViewModel extends ViewModel {
    private GateAccessRepository repository;
    private MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private MutableLiveData<Integer> errorMessage = new MutableLiveData<>();
    private MutableLiveData<List<StatusModel>> tickets = new MutableLiveData<>();

    /**
     * One worker thread, so queued loads run one after another, never in parallel.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    TicketHistoryViewModel(AuthStateManager authStateManager, Configuration configuration) {
        repository = new GateAccessRepository(authStateManager, configuration.b(), configuration.f());
        refresh();
    }

    /**
     * Runs on the executor thread, so values go out through postValue, which hands them to the
     * main thread.
     */
    private void loadTickets() {
        List<StatusModel> tickets = repository.h();
        loading.postValue(false);
        this.tickets.postValue(tickets);
    }

    private void refresh() {
        loading.postValue(true);
        executor.submit(this::loadTickets);
    }

    public LiveData<Integer> getErrorMessage() {
        return errorMessage;
    }

    LiveData<List<StatusModel>> getTickets() {
        return tickets;
    }

    LiveData<Boolean> getLoading() {
        return loading;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Lets a load already running finish but accepts no new tasks.
        executor.shutdown();
    }
}
