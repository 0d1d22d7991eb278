/*
 * Holds the profile screen's state and moves loading and saving onto one background thread. Jobs
 * run in submit order on a single-thread executor: each calls UserInfoRepository, posts the
 * resulting UserData to LiveData and caches it in currentUser, which the fragment reads for its
 * save and vehicle actions. loadingLiveData starts true and is posted false when a job finishes;
 * messageLiveData carries string resource ids wrapped in EventWrapper. switchAccount replaces both
 * the executor and the repository, and a job that finds itself interrupted posts nothing.
 */
package com.syvemex.common.ui.profile;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.model.UserData;
import com.syvemex.common.server.model.UpdateUserModel;
import com.syvemex.common.server.model.UserInfoModel;
import com.syvemex.common.server.repository.UserInfoRepository;
import com.syvemex.common.ui.EventWrapper;
import com.syvemex.common.util.Helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileViewModel extends ViewModel {
    private volatile MutableLiveData<UserData> userDataLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>();
    private MutableLiveData<EventWrapper<Integer>> messageLiveData = new MutableLiveData<>();
    private UserInfoRepository repository;
    /**
     * Stays null until the first load or save finishes; it is set on the executor thread right
     * after the LiveData post.
     */
    private UserData currentUser = null;
    /**
     * A single thread keeps loads and saves in order: a save submitted while a load is running
     * starts only after that load is done.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    ProfileViewModel(AuthStateManager authStateManager, Configuration configuration) {
        repository = new UserInfoRepository(authStateManager,
                configuration.getApiUri(),
                configuration.getClientId());

        // Starts true so the progress view is shown until the first load completes.
        loadingLiveData.postValue(true);
    }

    public void fetchUserData(Context context) {
        executor.submit(() -> loadUserData(context));
    }

    public void switchAccount(Context context, AuthStateManager authStateManager, Configuration configuration) {
        // The previous executor is shut down, so a job still queued there never runs; one already
        // running is interrupted and posts nothing.
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
        repository = new UserInfoRepository(authStateManager, configuration.getApiUri(), configuration.getClientId());
        loadingLiveData.postValue(true);
        executor.submit(() -> reloadUserData(context));
    }

    private void loadUserData(Context context) {
        UserInfoModel userInfoModel = repository.getUserInfo(context);
        // A job of an account that was switched away from posts nothing.
        if (Thread.currentThread().isInterrupted()) return;
        UserData userData = new UserData(userInfoModel);
        userDataLiveData.postValue(userData);
        currentUser = userData;
        loadingLiveData.postValue(false);
    }

    private void reloadUserData(Context context) {
        UserInfoModel userInfoModel = repository.getUserInfo(context);
        // A job of an account that was switched away from posts nothing.
        if (Thread.currentThread().isInterrupted()) return;
        UserData userData = new UserData(userInfoModel);
        userDataLiveData.postValue(userData);
        currentUser = userData;
        loadingLiveData.postValue(false);
    }

    private void saveUserData(UserData userData, Context context) {
        UpdateUserModel model = new UpdateUserModel();
        model.setFirstName(userData.firstName);
        model.setLastName(userData.lastName);
        model.setPhoneNumber(userData.phoneNumber);
        model.setPrimaryCarPlate(userData.carPlate);
        model.setPrimaryCarCategory(userData.carCategory);
        model.setAutoPayment(userData.autoPayment);
        // The repository's Boolean only picks the message; the local userData is posted and cached
        // whether or not the update succeeded.
        Boolean result = repository.updateUserInfo(context, model);
        // Same interruption check as the load jobs: a save from an executor that switchAccount
        // replaced posts nothing, not even the end of loading.
        if (Thread.currentThread().isInterrupted()) return;
        userDataLiveData.postValue(userData);
        currentUser = userData;
        loadingLiveData.postValue(false);
        messageLiveData.postValue(new EventWrapper<>(result ? R.string.S0 : R.string.g0));
    }

    /**
     * Checks the fields in a fixed order and reports only the first failure: first name, last
     * name, phone, car plate, then category. It uses setValue, so it has to run on the main
     * thread, as it does when called from updateUser.
     */
    private Boolean validateUserData(UserData userData) {
        if (!Helper.isValidName(userData.getFirstName())) {
            messageLiveData.setValue(new EventWrapper<>(R.string.k0));
            return false;
        }

        if (!Helper.isValidName(userData.getLastName())) {
            messageLiveData.setValue(new EventWrapper<>(R.string.x0));
            return false;
        }

        if (!Helper.isValidPhone(userData.getPhoneNumber())) {
            messageLiveData.setValue(new EventWrapper<>(R.string.Z0));
            return false;
        }

        // A null plate passes; a non-null plate must meet the same rule as names, so "A" fails.
        if (userData.getCarPlate() != null && !Helper.isValidName(userData.getCarPlate())) {
            messageLiveData.setValue(new EventWrapper<>(R.string.D));
            return false;
        }

        // A category of 0 is rejected.
        if (userData.getCarCategory() == 0) {
            messageLiveData.setValue(new EventWrapper<>(R.string.u0));
            return false;
        }

        return true;
    }

    public void updateUser(Context context, UserData userData) {
        // Validation runs on the caller's thread before anything is queued, so invalid input never
        // turns the loading state on.
        if (!validateUserData(userData)) {
            return;
        }
        loadingLiveData.postValue(true);
        executor.submit(() -> saveUserData(userData, context));
    }

    public LiveData<EventWrapper<Integer>> getMessageLiveData() {
        return messageLiveData;
    }

    public UserData getCurrentUser() {
        return currentUser;
    }

    LiveData<UserData> getUserDataLiveData() {
        return userDataLiveData;
    }

    LiveData<Boolean> getLoadingLiveData() {
        return loadingLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // shutdown, unlike the shutdownNow in switchAccount, lets a running or queued job finish;
        // its posts then reach LiveData that nothing observes any more.
        executor.shutdown();
    }
}
