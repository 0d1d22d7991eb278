/*
 * Drives the parking dashboard: it loads the user's session status, credit cards, user info and
 * system configuration, and runs check-in, exit and check-out calls against the gate access
 * server, publishing every outcome through LiveData for the screen to observe. All network work
 * runs on one single-thread executor, so tasks run one at a time in the order they were submitted.
 * Each action task ends by submitting a status refresh, which therefore runs after the action's
 * call has returned and then resets the mode flags through applyStatus. The loading flag is raised
 * when a task is queued and lowered only around a status fetch, so it stays up across an action
 * and the refresh that follows it.
 */
package com.syvemex.common.ui.dashboard;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.server.model.CheckInModel;
import com.syvemex.common.server.model.CheckInResponseModel;
import com.syvemex.common.server.model.CheckOutModel;
import com.syvemex.common.server.model.ExitModel;
import com.syvemex.common.server.model.ExitResponseModel;
import com.syvemex.common.server.model.GenericResultModel;
import com.syvemex.common.server.model.StatusModel;
import com.syvemex.common.server.model.StatusResponse;
import com.syvemex.common.server.model.SystemConfigurationModel;
import com.syvemex.common.server.repository.GateAccessRepository;
import com.syvemex.common.server.repository.PaymentRepository;
import com.syvemex.common.server.repository.SettingsRepository;
import com.syvemex.common.server.repository.UserInfoRepository;
import com.syvemex.common.ui.EventWrapper;
import com.syvemex.common.util.Helper;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DashboardViewModel extends ViewModel {
    /**
     * All four repositories are built from the same auth state, API address and client id.
     */
    private final GateAccessRepository gateAccessRepository;
    private final PaymentRepository paymentRepository;
    private final SettingsRepository settingsRepository;
    private final UserInfoRepository userInfoRepository;

    /**
     * For each status, applyStatus sets at most one of checkInMode, unpaid and paid to true, and
     * expired can only be true together with paid.
     */
    private final MutableLiveData<Boolean> checkInMode = new MutableLiveData<>();
    private final MutableLiveData<Boolean> unpaid = new MutableLiveData<>();
    private final MutableLiveData<Boolean> paid = new MutableLiveData<>();
    private final MutableLiveData<Integer> messageResId = new MutableLiveData<>();
    /**
     * Carries the server's own message text when a check-in or exit is rejected, while
     * messageResId carries string resources for the other outcomes.
     */
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private final MutableLiveData<SystemConfigurationModel> systemConfiguration = new MutableLiveData<>();
    private final MutableLiveData<String> plateNumber = new MutableLiveData<>();
    /**
     * Filled from the active session in applyStatus and read by exit and check-out, so those
     * requests use the ticket of the last applied status.
     */
    private final MutableLiveData<String> ticketNumber = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final MutableLiveData<StatusModel> status = new MutableLiveData<>();
    private final MutableLiveData<ClientParkingSpaceAccess> parkingSpaceAccess = new MutableLiveData<>();
    private final MutableLiveData<GenericResultModel> checkOutResult = new MutableLiveData<>();
    private final MutableLiveData<Boolean> expired = new MutableLiveData<>();
    private final MutableLiveData<EventWrapper<VmData>> vmDataEvent = new MutableLiveData<>();

    boolean started = false;
    /**
     * Sent only with check-in requests.
     */
    private final String userId;
    /**
     * One worker thread: a refresh submitted from inside an action task queues behind any tasks
     * already waiting and never runs alongside that action.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    DashboardViewModel(AuthStateManager authStateManager, Configuration configuration, String userId) {
        gateAccessRepository = new GateAccessRepository(authStateManager, configuration.getApiUri(), configuration.getClientId());
        paymentRepository = new PaymentRepository(authStateManager, configuration.getApiUri(), configuration.getClientId());
        settingsRepository = new SettingsRepository(authStateManager, configuration.getApiUri(), configuration.getClientId());
        userInfoRepository = new UserInfoRepository(authStateManager, configuration.getApiUri(), configuration.getClientId());
        // postValue delivers these starting values later on the main thread, not at once.
        checkInMode.postValue(false);
        unpaid.postValue(false);
        paid.postValue(false);
        this.userId = userId;
    }

    LiveData<StatusModel> getStatus(){
        return status;
    }

    LiveData<ClientParkingSpaceAccess> getParkingSpaceAccess(){
        return parkingSpaceAccess;
    }

    LiveData<GenericResultModel> getCheckOutResult(){
        return checkOutResult;
    }

    public LiveData<Integer> getMessageResId(){
        return messageResId;
    }

    LiveData<String> getErrorMessage(){
        return errorMessage;
    }

    LiveData<SystemConfigurationModel> getSystemConfiguration(){
        return systemConfiguration;
    }

    LiveData<Boolean> getCheckInMode(){
        return checkInMode;
    }

    LiveData<Boolean> getUnpaid() { return unpaid; }

    LiveData<Boolean> getPaid() { return paid; }

    LiveData<Boolean> getLoading() { return loading; }

    LiveData<Boolean> getExpired() { return expired; }

    LiveData<EventWrapper<VmData>> getVmDataEvent(){
        return vmDataEvent;
    }

    /**
     * Starts a full reload of status, cards, user info and configuration.
     */
    void check(Context context) {
        loadDataAsync(context);
    }

    // Checks in when no session is active, otherwise exits with the current ticket.
    void submitPlateNumber(Context context, String plateNumber) {
        // setValue stores the plate at once on the calling main thread, so the worker task that
        // reads it later sees this plate.
        this.plateNumber.setValue(plateNumber);
        // checkInMode is true only when applyStatus saw no active session, so true here means "start
        // a new session". It is cleared first so a second submit cannot queue a second check-in.
        if (checkInMode.getValue()) {
            checkInMode.postValue(false);
            checkInAsync(context);
        } else {
            // Paid is dropped while the exit runs, and the following status refresh sets it again
            // from the server.
            paid.postValue(false);
            exitAsync(context);
        }
    }

    /**
     * paymentType and cardId go unchanged into the check-out request together with the current
     * ticket number.
     */
    void checkOut(Context context, int paymentType, UUID cardId) {
        loading.postValue(true);
        executor.submit(() -> performCheckOut(paymentType, cardId, context));
    }

    private void checkInAsync(Context context) {
        loading.postValue(true);
        executor.submit(() -> performCheckIn(context));
    }

    private void exitAsync(Context context) {
        loading.postValue(true);
        executor.submit(() -> performExit(context));
    }


    private void loadDataAsync(Context context) {
        loading.postValue(true);
        // Posting null clears a message or check-out result from an earlier round, so observers of
        // these two receive null here.
        messageResId.postValue(null);
        checkOutResult.postValue(null);
        executor.submit(() -> loadData(context));
    }

    private void performExit(Context context) {
        // Location is read from Helper's static fields when the task runs, not when the exit was
        // requested.
        ExitModel exitModel = new ExitModel(plateNumber.getValue(), ticketNumber.getValue(), Helper.latitude, Helper.longitude);
        ExitResponseModel exitResponseModel = gateAccessRepository.exit(context, exitModel);
        // A null response gives resource g0, a rejected one shows the server's message, and a
        // successful one gives S0.
        if (exitResponseModel == null) {
            messageResId.postValue(R.string.g0);
        } else {
            if (!exitResponseModel.isSuccessful())
                errorMessage.postValue(exitResponseModel.getMessage());
            else
                messageResId.postValue(R.string.S0);
        }
        // The refresh runs after every outcome, null included, so the mode flags follow the server
        // after each attempt.
        refreshStatusAsync(context);
    }

    private void performCheckIn(Context context) {
        // Unlike exit, check-in sends the plate and userId but no ticket number.
        CheckInModel checkInModel = new CheckInModel(this.plateNumber.getValue(), Helper.latitude, Helper.longitude, userId);
        CheckInResponseModel checkInResponseModel = gateAccessRepository.checkIn(context, checkInModel);
        if (checkInResponseModel == null) {
            messageResId.postValue(R.string.g0);
        } else {
            if (!checkInResponseModel.isSuccessful())
                errorMessage.postValue(checkInResponseModel.getMessage());
            else
                messageResId.postValue(R.string.S0);
        }
        refreshStatusAsync(context);
    }

    private void performCheckOut(int paymentType, UUID cardId, Context context) {
        CheckOutModel checkOutModel = new CheckOutModel(this.ticketNumber.getValue(), paymentType, cardId);
        GenericResultModel result = gateAccessRepository.checkOut(context, checkOutModel);
        // Any non-null result is posted as it is, without checking whether it reports success;
        // only null falls back to g0.
        if (result == null)
            messageResId.postValue(R.string.g0);
        else
            checkOutResult.postValue(result);
        refreshStatusAsync(context);
    }

    private void refreshStatus(Context context) {
        StatusResponse statusResponse = gateAccessRepository.getStatus(context);
        // Loading is lowered before the success check so the spinner also stops on failure; a
        // failure skips applyStatus, so every flag keeps its earlier value.
        this.loading.postValue(false);
        boolean ok = statusResponse.isSuccessful();
        if (!ok) {
            messageResId.postValue(R.string.g0);
            return;
        }
        applyStatus(statusResponse);
    }

    private void refreshStatusAsync(Context context) {
        // Raised again so loading stays true from the action through the refresh that follows it.
        loading.postValue(true);
        executor.submit(() -> refreshStatus(context));
    }

    /**
     * A null status means no active session, which enables check-in. Otherwise unpaid or paid is
     * raised; every flag is set from each status, so none keeps the value of an earlier one.
     */
    private void applyStatus(StatusResponse statusResponse) {
        if (statusResponse.getStatus() == null) {
            checkInMode.postValue(true);
            unpaid.postValue(false);
            expired.postValue(false);
            paid.postValue(false);
        } else {
            checkInMode.postValue(false);
            status.postValue(statusResponse.getStatus());
            // Kept for later exit and check-out requests.
            ticketNumber.postValue(statusResponse.getStatus().getTicketNumber());
            if (!statusResponse.getStatus().isPaid()) {
                unpaid.postValue(true);
                expired.postValue(false);
                paid.postValue(false);
            } else {
                unpaid.postValue(false);
                // Expired is set before paid so an observer reacting to paid can already read
                // the expired state.
                expired.postValue(statusResponse.getStatus().isExpired());
                paid.postValue(true);
            }
        }
    }

    private void loadData(Context context) {
        // Status is fetched first; if it fails the task stops with g0, and cards, user info and
        // configuration are not loaded.
        StatusResponse statusResponse = gateAccessRepository.getStatus(context);
        var ok = statusResponse.isSuccessful();
        if (!ok) {
            loading.postValue(false);
            messageResId.postValue(R.string.g0);
            return;
        }
        var cards = paymentRepository.getCreditCards(context);
        var userInfo = userInfoRepository.getUserInfo(context);
        // Cards and user info are published together as one VmData wrapped in EventWrapper.
        vmDataEvent.postValue(new EventWrapper<>(new VmData(userInfo, cards)));
        var config = settingsRepository.getSystemConfiguration(context);
        systemConfiguration.postValue(config);
        loading.postValue(false);
        // applyStatus runs last, so the mode flags are posted after the user data and
        // configuration.
        applyStatus(statusResponse);
    }

    /**
     * Inner class pairing the user info and the credit card list fetched together in loadData.
     */
    public class VmData {
        private com.syvemex.common.server.model.UserInfoModel userInfo;
        private java.util.List<com.syvemex.common.server.model.UserCreditCardModel> creditCards;

        public VmData(com.syvemex.common.server.model.UserInfoModel userInfo, java.util.List<com.syvemex.common.server.model.UserCreditCardModel> creditCards) {
            this.userInfo = userInfo;
            this.creditCards = creditCards;
        }

        public java.util.List<com.syvemex.common.server.model.UserCreditCardModel> getCreditCards() {
            return creditCards;
        }

        public com.syvemex.common.server.model.UserInfoModel getUserInfo() {
            return userInfo;
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // shutdown refuses new tasks but lets tasks already queued run to the end.
        executor.shutdown();
    }
}
