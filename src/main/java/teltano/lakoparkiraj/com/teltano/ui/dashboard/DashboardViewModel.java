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

    private final GateAccessRepository gateAccessRepository;
    private final PaymentRepository paymentRepository;
    private final SettingsRepository settingsRepository;

    private final MutableLiveData<Boolean> checkInMode = new MutableLiveData<>();
    private final MutableLiveData<Boolean> unpaid = new MutableLiveData<>();
    private final MutableLiveData<Boolean> paid = new MutableLiveData<>();

    private final MutableLiveData<Integer> message = new MutableLiveData<>();
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private final MutableLiveData<SystemConfigurationModel> configuration = new MutableLiveData<>();

    private final MutableLiveData<String> plate = new MutableLiveData<>();
    private final MutableLiveData<String> ticketNumber = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final MutableLiveData<StatusModel> status = new MutableLiveData<>();
    private final MutableLiveData<ClientParkingSpaceAccess> parkingSpaceAccess = new MutableLiveData<>();

    private final MutableLiveData<GenericResultModel> result = new MutableLiveData<>();
    private final MutableLiveData<Boolean> expired = new MutableLiveData<>();
    private final MutableLiveData<List<UserCreditCardModel>> creditCards = new MutableLiveData<>();

    private final String clientId;
    /**
     * One worker thread, so submitted tasks run one at a time in submission order. A status fetch
     * queued by check-in, exit or check-out always runs after that action has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    DashboardViewModel(AuthStateManager authStateManager, Configuration configuration,
                       String clientId) {
        gateAccessRepository = new GateAccessRepository(authStateManager, configuration);
        paymentRepository = new PaymentRepository(authStateManager, configuration);
        settingsRepository = new SettingsRepository(authStateManager, configuration);
        // Each flag starts at false before any status arrives, so onPlateScanned finds a value to
        // test on the first scan.
        checkInMode.j(false);
        unpaid.j(false);
        paid.j(false);
        this.clientId = clientId;
    }

    /**
     * Calls the server to fetch the status.
     * If the fetch fails twice, shows a generic error message.
     */
    private void fetchStatus() {
        // Clears the previous message, so an earlier error does not stay visible while this fetch
        // runs.
        message.j(null);
        StatusResponse response = gateAccessRepository.fetchStatus();
        // A failed fetch is retried once after 500 ms. If the retry also fails, the status is not
        // applied and the flags keep their old values.
        if (!response.getOk()) {
            try {
                // wait a bit and try again
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt is only printed; the second fetch still runs.
                e.printStackTrace();
            }
            response = gateAccessRepository.fetchStatus();
            // Loading is cleared before the result is checked, so both the error return and the
            // success path end the spinner.
            loading.j(false);
            if (!response.getOk()) {
                message.j(R.string.error_try_again_later);
                return;
            }
        }
        loading.j(false);
        applyStatus(response);
    }

    /**
     * Exit the garage.
     * If the server does not answer, shows a generic error message.
     */
    private void processExit() {
        // Uses the plate from the last scan and the ticket number from the last applied status.
        // Before any status is applied, the ticket number may still be unset.
        ExitModel exitModel = new ExitModel(plate.e(), ticketNumber.e(), Helper.latitude, Helper.longitude);
        ExitResponseModel response = gateAccessRepository.exit(exitModel);
        // A null response means the server gave no answer. A non-null but unsuccessful response
        // carries the server's own message text.
        if (response == null) {
            message.j(R.string.error_try_again_later);
        } else {
            if (!response.isSuccessful()) {
                errorMessage.j(response.getMessage());
            } else {
                message.j(R.string.operation_successful);
            }
        }
        // Status is fetched again whatever the outcome, so the mode flags follow the server rather
        // than the local result.
        startFetchStatus();
    }

    private void startLoadingDashboard() {
        loading.j(true);
        // Message and result are cleared first, so values from a previous operation are not
        // reported again after this load.
        message.j(null);
        result.j(null);
        executor.submit(this::loadDashboardData);
    }

    /**
     * No status means nothing is checked in, so the next scan checks in. Every flag, the status
     * and the ticket number are set from each new status, so no value from an earlier one stays.
     */
    private void applyStatus(StatusResponse response) {
        if (response.getStatus() == null) {
            checkInMode.j(true);
            status.j(null);
            ticketNumber.j(null);
            unpaid.j(false);
            expired.j(false);
            paid.j(false);
        } else {
            checkInMode.j(false);
            status.j(response.getStatus());
            ticketNumber.j(response.getStatus().getTicketNumber());
            if (!response.getStatus().isPaid()) {
                unpaid.j(true);
                expired.j(false);
                paid.j(false);
            } else {
                unpaid.j(false);
                // Expiry is checked only for paid tickets; an unpaid status is never expired.
                expired.j(response.getStatus().isExpired());
                paid.j(true);
            }
        }
    }

    private void startFetchStatus() {
        loading.j(true);
        executor.submit(this::fetchStatus);
    }

    private void startExit() {
        loading.j(true);
        executor.submit(this::processExit);
    }

    private void startCheckIn() {
        loading.j(true);
        executor.submit(this::checkIn);
    }


    /**
     * Make a check in.
     * If the server does not answer, shows a generic error message.
     */
    private void checkIn() {
        CheckInModel checkInModel = new CheckInModel(plate.e(), Helper.latitude, Helper.longitude, clientId);
        CheckInResponseModel response = gateAccessRepository.checkIn(checkInModel);
        if (response == null) {
            message.j(R.string.error_try_again_later);
        } else {
            if (!response.isSuccessful()) {
                errorMessage.j(response.getMessage());
            } else {
                message.j(R.string.operation_successful);
            }
        }
        startFetchStatus();
    }

    /**
     * The ticket number comes from the last applied status, and the card id and payment method id
     * are passed through unchanged.
     */
    private void checkOut(int creditCardId, UUID paymentMethodID) {

        CheckOutModel checkOutModel = new CheckOutModel(ticketNumber.e(), creditCardId,
                paymentMethodID);

        GenericResultModel resultOut = gateAccessRepository.checkOut(checkOutModel);
        // A null result is shown as the generic error. Otherwise the result is published whether
        // or not the server accepted the payment.
        if (resultOut == null) {
            message.j(R.string.error_try_again_later);
        } else {
            result.j(resultOut);
        }
        startFetchStatus();
    }

    private void loadDashboardData() {

        // Same single retry as fetchStatus. If the second attempt fails, credit cards and system
        // configuration are not loaded.
        StatusResponse response = gateAccessRepository.fetchStatus();
        if (!response.getOk()) {
            try {
                // wait a bit and try again
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            response = gateAccessRepository.fetchStatus();
            loading.j(false);
            if (!response.getOk()) {
                message.j(R.string.error_try_again_later);
                return;
            }
        }
        // Cards and configuration are fetched only after the status succeeds, and before the
        // status is applied.
        List<UserCreditCardModel> list = paymentRepository.fetchCreditCards();
        creditCards.j(list);

        SystemConfigurationModel systemConfig = settingsRepository.fetchSystemConfiguration();
        configuration.j(systemConfig);
        loading.j(false);
        applyStatus(response);
    }

    void refresh() {
        startLoadingDashboard();
    }

    // A scanned plate checks in when there is no status yet, otherwise it exits.
    void onPlateScanned(String scannedPlate) {
        plate.l(scannedPlate);
        // The check-in flag is cleared before the request starts, so a further scan made before
        // the status returns takes the exit branch.
        if (checkInMode.e()) {
            checkInMode.j(false);
            startCheckIn();
        } else {
            // Paid is reset before the exit; the status fetch that follows sets it again if it
            // still applies.
            paid.j(false);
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

    void startCheckOut(int creditCardId, UUID paymentMethodId) {
        loading.j(true);
        // The lambda captures the arguments so the check-out runs on the worker thread, in order
        // behind any task already queued.
        executor.submit(() -> checkOut(creditCardId, paymentMethodId));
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
        executor.shutdown();
    }

}
