/*
 * Holds the profile form's state and talks to the user info service on one background thread.
 * Construction marks loading and queues the initial fetch, which posts the user data and then
 * clears loading. updateUser validates synchronously and stops at the first bad field with an
 * error message id. Otherwise it marks loading and queues a save, whose result becomes a success
 * or failure message. One executor runs these tasks in order, so a save never overlaps the initial
 * load.
 */
package teltano.lakoparkiraj.com.teltano.ui.profile;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.model.UserData;
import teltano.lakoparkiraj.com.teltano.server.model.UpdateUserModel;
import teltano.lakoparkiraj.com.teltano.server.model.UserInfoModel;
import teltano.lakoparkiraj.com.teltano.server.repository.UserInfoRepository;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.util.Helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileViewModel extends ViewModel {
    private volatile MutableLiveData<UserData> userData;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Integer> message;
    private UserInfoRepository repository;
    private ExecutorService executor;

    ProfileViewModel(AuthStateManager authStateManager, Configuration configuration){
        super();
        this.userData = new MutableLiveData<>();
        this.loading = new MutableLiveData<>();
        this.message = new MutableLiveData<>();
        this.repository = new UserInfoRepository(authStateManager, configuration);
        this.executor = Executors.newSingleThreadExecutor();
        loading.postValue(true);
        executor.submit(this::loadUserInfo);
    }

    private void loadUserInfo(){
        UserInfoModel userInfoModel = repository.getUserInfo();
        UserData userData = new UserData(userInfoModel);
        this.userData.postValue(userData);
        loading.postValue(false);
    }

    private void saveUser(UserData userData){
        UpdateUserModel user = new UpdateUserModel();
        user.setFirstName(userData.firstName);
        user.setLastName(userData.lastName);
        user.setPhoneNumber(userData.phoneNumber);
        user.setPrimaryCarPlate(userData.carPlate);
        user.setPrimaryCarType(userData.carType);
        Boolean result = repository.updateUser(user);
        // Loading is cleared before the message is posted, whichever way the save went.
        loading.postValue(false);
        if(result){
            message.postValue(R.string.operation_successful);
        }else{
            message.postValue(R.string.error_try_again_later);
        }
    }

    /**
     * Fields are checked in form order and only the first failure is reported. For example, if
     * both the first name and the phone number are invalid, only first_name_error is posted.
     */
    private Boolean validateUserData(UserData userData){
        if(!Helper.isValidInput(userData.getFirstName())){
            // setValue, not postValue: validation runs on the thread that called updateUser, which
            // setValue requires to be the main thread, so the error arrives at once.
            message.setValue(R.string.first_name_error);
            return false;
        }
        if(!Helper.isValidInput(userData.getLastName())){
            message.setValue(R.string.last_name_error);
            return false;
        }
        if(!Helper.isValidPhoneNumber(userData.getPhoneNumber())){
            message.setValue(R.string.phone_number_error);
            return false;
        }
        if(!Helper.isValidInput(userData.getCarPlate())){
            message.setValue(R.string.car_plate_error);
            return false;
        }
        if(!Helper.isValidInput(userData.getCarType())){
            message.setValue(R.string.car_type_error);
            return false;
        }
        return true;
    }

    public LiveData<Integer> getMessage(){return message;}

    LiveData<UserData> getUserData(){
        return userData;
    }
    LiveData<Boolean> getLoading() { return loading; }

    void updateUser(UserData userData){
        if(!validateUserData(userData)){
            // Invalid input stops here, so nothing is sent and loading stays unchanged.
            return;
        }
        loading.postValue(true);
        executor.submit(()-> saveUser(userData));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // shutdown lets a task already queued finish but accepts no new ones.
        executor.shutdown();
    }
}
