/*
 * Drives the parking dashboard. A plate scan either checks in or exits, a checkout pays for the
 * current ticket, and each of these actions is followed by a status fetch that resets the
 * check-in, unpaid, paid and expired flags and the ticket number. Every server call runs on one
 * single-thread executor, so calls run one at a time in submission order, and a follow-up fetch
 * queued by a finished task runs after it. The start methods post loading true, and the background
 * work clears it once a status has been applied or has failed. Results reach observers only
 * through LiveData.
 */
package teltano.lakoparkiraj.com.teltano.ui.dashboard;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.model.ClientParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.server.model.CheckInModel;
import teltano.lakoparkiraj.com.teltano.server.model.CheckInResponseModel;
import teltano.lakoparkiraj.com.teltano.server.model.CheckOutModel;
import teltano.lakoparkiraj.com.teltano.server.model.ExitModel;
import teltano.lakoparkiraj.com.teltano.server.model.ExitResponseModel;
import teltano.lakoparkiraj.com.teltano.server.model.GenericResultModel;
import teltano.lakoparkiraj.com.teltano.server.model.StatusModel;
import teltano.lakoparkiraj.com.teltano.server.model.StatusResponse;
import teltano.lakoparkiraj.com.teltano.server.model.SystemConfigurationModel;
import teltano.lakoparkiraj.com.teltano.server.model.UserCreditCardModel;
import teltano.lakoparkiraj.com.teltano.server.repository.GateAccessRepository;
import teltano.lakoparkiraj.com.teltano.server.repository.PaymentRepository;
import teltano.lakoparkiraj.com.teltano.server.repository.SettingsRepository;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.util.Helper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DashboardViewModel is the view model of the dashboard. It handles check in, exit
 * and check out through the server.
 */
public class DashboardViewModel extends ViewModel {

    /**
     * The three repositories are built from the same auth state and configuration passed to the
     * constructor.
     */
    private final GateAccessRepository gateAccessRepository;
    private final PaymentRepository paymentRepository;
    private final SettingsRepository settingsRepository;

    private final MutableLiveData<Boolean> checkInMode = new MutableLiveData<>();
    private final MutableLiveData<Boolean> unpaid = new MutableLiveData<>();
    private final MutableLiveData<Boolean> paid = new MutableLiveData<>();

    /**
     * Holds a string resource id for a fixed message, or null to clear the previous one; text sent
     * by the server goes to errorMessage instead.
     */
    private final MutableLiveData<Integer> message = new MutableLiveData<>();
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private final MutableLiveData<SystemConfigurationModel> configuration = new MutableLiveData<>();

    private final MutableLiveData<String> plate = new MutableLiveData<>();
    private final MutableLiveData<String> ticketNumber = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final MutableLiveData<StatusModel> status = new MutableLiveData<>();
    private final MutableLiveData<ClientParkingSpaceAccess> parkingSpaceAccess = new MutableLiveData<>();

    /**
     * Set to the checkout result, and cleared to null when the dashboard reloads.
     */
    private final MutableLiveData<GenericResultModel> result = new MutableLiveData<>();
    private final MutableLiveData<Boolean> expired = new MutableLiveData<>();
    private final MutableLiveData<List<UserCreditCardModel>> creditCards = new MutableLiveData<>();

    /**
     * Sent with every check-in request.
     */
    private final String clientId;
    /**
     * One worker thread, so a second request waits until the running one has finished, including
     * its retry sleep.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    DashboardViewModel(AuthStateManager authStateManager, Configuration configuration,
                       String clientId) {
        gateAccessRepository = new GateAccessRepository(authStateManager, configuration);
        paymentRepository = new PaymentRepository(authStateManager, configuration);
        settingsRepository = new SettingsRepository(authStateManager, configuration);
        checkInMode.postValue(false);
        unpaid.postValue(false);
        paid.postValue(false);
        this.clientId = clientId;
    }

    /**
     * Calls the server to fetch the status.
     * If the fetch fails twice, shows a generic error message.
     */
    private void fetchStatus() {
        // Clears any earlier message so that it is not shown again alongside this fetch.
        message.postValue(null);
        StatusResponse response = gateAccessRepository.fetchStatus();
        if (!response.getOk()) {
            try {
                // wait a bit and try again
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            response = gateAccessRepository.fetchStatus();
            // Loading is cleared on both outcomes of the retry, and further down when the first
            // attempt succeeds.
            loading.postValue(false);
            if (!response.getOk()) {
                message.postValue(R.string.error_try_again_later);
                // Returning before applyStatus keeps the flags and ticket number from the last
                // good status as they were.
                return;
            }
        }
        loading.postValue(false);
        applyStatus(response);
    }

    /**
     * Exit the garage.
     * If the server does not answer, shows a generic error message.
     */
    private void processExit() {
        // The plate comes from the last scan and the ticket number from the last applied status;
        // the location is read from Helper's static fields at this moment.
        ExitModel exitModel = new ExitModel(plate.getValue(), ticketNumber.getValue(), Helper.latitude, Helper.longitude);
        ExitResponseModel response = gateAccessRepository.exit(exitModel);
        if (response == null) {
            message.postValue(R.string.error_try_again_later);
        } else {
            // A failed answer shows the server's own message rather than a resource string.
            if (!response.isSuccessful()) {
                errorMessage.postValue(response.getMessage());
            } else {
                message.postValue(R.string.operation_successful);
            }
        }
        // Loading stays true here; the queued status fetch clears it and refreshes the flags to
        // match the state after the exit.
        startFetchStatus();
    }

    private void startLoadingDashboard() {
        // Unlike the other start methods, this also clears the message and the last checkout
        // result before loading.
        loading.postValue(true);
        message.postValue(null);
        result.postValue(null);
        // The constructor loads nothing; the first dashboard data arrives only after refresh() is
        // called.
        executor.submit(this::loadDashboardData);
    }

    /**
     * No status means nothing is checked in, so the next scan checks in. Every flag, the status
     * and the ticket number are set from each new status, so no value from an earlier one stays.
     */
    private void applyStatus(StatusResponse response) {
        if (response.getStatus() == null) {
            checkInMode.postValue(true);
            status.postValue(null);
            ticketNumber.postValue(null);
            unpaid.postValue(false);
            expired.postValue(false);
            paid.postValue(false);
        } else {
            checkInMode.postValue(false);
            status.postValue(response.getStatus());
            ticketNumber.postValue(response.getStatus().getTicketNumber());
            // Example: a status with isPaid false gives unpaid true, paid false and expired false,
            // while a paid status with isExpired true gives unpaid false, paid true and expired
            // true.
            if (!response.getStatus().isPaid()) {
                unpaid.postValue(true);
                expired.postValue(false);
                paid.postValue(false);
            } else {
                unpaid.postValue(false);
                // Expiry is checked only for paid tickets; an unpaid status is never expired.
                expired.postValue(response.getStatus().isExpired());
                paid.postValue(true);
            }
        }
    }

    private void startFetchStatus() {
        loading.postValue(true);
        executor.submit(this::fetchStatus);
    }

    private void startExit() {
        loading.postValue(true);
        executor.submit(this::processExit);
    }

    private void startCheckIn() {
        loading.postValue(true);
        executor.submit(this::checkIn);
    }


    /**
     * Make a check in.
     * If the server does not answer, shows a generic error message.
     */
    private void checkIn() {
        CheckInModel checkInModel = new CheckInModel(plate.getValue(), Helper.latitude, Helper.longitude, clientId);
        CheckInResponseModel response = gateAccessRepository.checkIn(checkInModel);
        if (response == null) {
            message.postValue(R.string.error_try_again_later);
        } else {
            if (!response.isSuccessful()) {
                errorMessage.postValue(response.getMessage());
            } else {
                message.postValue(R.string.operation_successful);
            }
        }
        // As after an exit, the follow-up fetch ends the loading state and turns check-in mode off
        // if the server now reports a status.
        startFetchStatus();
    }

    /**
     * The ticket number comes from the last applied status, and the payment type and card id
     * are passed through unchanged.
     */
    private void checkOut(int paymentType, UUID cardId) {

        CheckOutModel checkOutModel = new CheckOutModel(ticketNumber.getValue(), paymentType,
                cardId);

        GenericResultModel resultOut = gateAccessRepository.checkOut(checkOutModel);
        // A null result means there was no answer; a non-null result is posted whole, whether it
        // succeeded or not, so observers of getResult decide what to show.
        if (resultOut == null) {
            message.postValue(R.string.error_try_again_later);
        } else {
            result.postValue(resultOut);
        }
        startFetchStatus();
    }

    private void loadDashboardData() {

        // This is the same two-try status fetch as fetchStatus, but a second failure also skips
        // loading the credit cards and the configuration.
        StatusResponse response = gateAccessRepository.fetchStatus();
        if (!response.getOk()) {
            try {
                // wait a bit and try again
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            response = gateAccessRepository.fetchStatus();
            loading.postValue(false);
            if (!response.getOk()) {
                message.postValue(R.string.error_try_again_later);
                return;
            }
        }
        // Cards and configuration are fetched only after a good status, and they are posted before
        // the status flags.
        List<UserCreditCardModel> list = paymentRepository.fetchCreditCards();
        creditCards.postValue(list);

        SystemConfigurationModel systemConfig = settingsRepository.fetchSystemConfiguration();
        configuration.postValue(systemConfig);
        loading.postValue(false);
        applyStatus(response);
    }

    void refresh() {
        startLoadingDashboard();
    }

    // A scanned plate checks in when there is no status yet, otherwise it exits.
    void onPlateScanned(String scannedPlate) {
        // setValue stores the plate at once on the calling main thread, so the task submitted
        // below reads this plate.
        plate.setValue(scannedPlate);
        if (checkInMode.getValue()) {
            // Leaving check-in mode right away means a later scan takes the exit branch until a
            // fetched status with no entry turns the mode back on.
            checkInMode.postValue(false);
            startCheckIn();
        } else {
            // Hides the paid state while the exit runs; the status fetched afterwards sets it
            // again.
            paid.postValue(false);
            startExit();
        }
    }

    LiveData<Boolean> getLoading() {
        return loading;
    }

    LiveData<Boolean> getExpired() {
        return expired;
    }

    LiveData<Boolean> getCheckInMode() {
        return checkInMode;
    }

    /**
     * Runs checkOut on the executor with the given payment type and card id; loading is cleared by
     * the status fetch that follows the checkout.
     */
    void startCheckOut(int paymentType, UUID cardId) {
        loading.postValue(true);
        executor.submit(() -> checkOut(paymentType, cardId));
    }

    LiveData<Boolean> getUnpaid() {
        return unpaid;
    }

    LiveData<Boolean> getPaid() {
        return paid;
    }

    LiveData<ClientParkingSpaceAccess> getParkingSpaceAccess() {
        return parkingSpaceAccess;
    }

    LiveData<GenericResultModel> getResult() {
        return result;
    }

    public LiveData<Integer> getMessage() {
        return message;
    }

    LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    LiveData<StatusModel> getStatus() {
        return status;
    }

    LiveData<SystemConfigurationModel> getConfiguration() {
        return configuration;
    }

    LiveData<List<UserCreditCardModel>> getCreditCards() {
        return creditCards;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // shutdown still runs a task that was already submitted but accepts no new ones; it is
        // called when the owner of this view model is finished for good.
        executor.shutdown();
    }

}
