/*
 * Fetches the ticket history once, at construction, on one background thread, and exposes it
 * alongside a loading flag and a message stream. loadTickets posts loading false before the list,
 * so the progress bar hides as the list or the no-history label appears.
 */
package teltano.lakoparkiraj.com.teltano.ui.tickets;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import teltano.lakoparkiraj.com.teltano.server.model.StatusModel;
import teltano.lakoparkiraj.com.teltano.server.repository.GateAccessRepository;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TicketHistoryViewModel extends ViewModel {
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Integer> message;
    private MutableLiveData<List<StatusModel>> tickets;
    private GateAccessRepository repository;
    private ExecutorService executor;

    TicketHistoryViewModel(AuthStateManager authStateManager, Configuration configuration){
        super();
        this.loading = new MutableLiveData<>();
        this.message = new MutableLiveData<>();
        this.tickets = new MutableLiveData<>();
        this.repository = new GateAccessRepository(authStateManager, configuration);
        this.executor = Executors.newSingleThreadExecutor();
        // The fetch starts here rather than on first observe, so it runs once per view model
        // lifetime, not once per recreated view.
        requestTicketHistory();
    }

    private void loadTickets(){
        List<StatusModel> stored = repository.getTicketHistory();
        loading.postValue(false);
        tickets.postValue(stored);
    }

    private void requestTicketHistory(){
        loading.postValue(true);
        executor.submit(this::loadTickets);
    }

    public LiveData<Integer> getMessage(){return message;}

    LiveData<List<StatusModel>> getTickets() {
        return tickets;
    }

    LiveData<Boolean> getLoading() { return loading; }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops the executor from taking new work; a fetch already running still completes and
        // posts its result.
        executor.shutdown();
    }
}
