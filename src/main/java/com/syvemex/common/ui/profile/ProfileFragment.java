/*
 * Shows and edits the signed-in user's profile. The fragment inflates its layout, gets a
 * ProfileViewModel through ProfileViewModelFactory, binds the name and phone fields to the
 * ViewModel's LiveData and starts a load each time its view is created. Save copies the field text
 * into the ViewModel's cached UserData and asks the ViewModel to validate and store it. The
 * vehicle screen is opened for a result, and a successful return makes the ViewModel build a new
 * repository and load again. The other buttons open the credit card or password screens, or a
 * dialog that can lead to a support email.
 */
package com.syvemex.common.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.dialog.YesNoDialog;
import com.syvemex.common.model.UserData;
import com.syvemex.common.ui.CreditCardsActivity;
import com.syvemex.common.ui.EventWrapper;
import com.syvemex.common.ui.PasswordActivity;
import com.syvemex.common.ui.VehicleInfoActivity;
import com.syvemex.common.util.Helper;

public class ProfileFragment extends Fragment {
    private ProfileViewModel viewModel;
    private View rootView;
    private TextView headerText;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText phoneNumberField;
    private AuthStateManager authStateManager;
    private Configuration configuration;
    /**
     * Registered in setupListeners; its results go to onVehicleResult.
     */
    ActivityResultLauncher<Intent> vehicleInfoLauncher;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        authStateManager = AuthStateManager.getInstance(requireActivity());
        configuration = Configuration.getInstance(requireActivity());
        // ViewModelProviders.of scopes the ViewModel to this fragment, so after a configuration
        // change the existing instance comes back and the factory is not used again.
        viewModel = ViewModelProviders.of(this, new ProfileViewModelFactory(authStateManager, configuration))
                .get(ProfileViewModel.class);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.J, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views are bound first because the listeners and observers read the fields set there.
        // fetchUserData runs on every view creation, so coming back to this screen loads the user
        // data again.
        bindViews();
        setupListeners();
        observeViewModel();
        viewModel.fetchUserData(requireActivity());
        super.onViewCreated(view, savedInstanceState);
    }

    private void bindViews() {
        headerText = rootView.findViewById(R.id.O2);
        firstNameField = rootView.findViewById(R.id.p0);
        lastNameField = rootView.findViewById(R.id.t0);
        phoneNumberField = rootView.findViewById(R.id.r0);
    }

    private void setupListeners() {
        // Save and vehicle return early until the ViewModel has cached its first UserData.
        rootView.findViewById(R.id.j0).setOnClickListener(this::onContactClick);
        rootView.findViewById(R.id.m2).setOnClickListener(this::onSaveClick);
        rootView.findViewById(R.id.o1).setOnClickListener(this::onCreditCardsClick);
        rootView.findViewById(R.id.T).setOnClickListener(this::onPasswordClick);
        rootView.findViewById(R.id.p1).setOnClickListener(this::onVehicleClick);
        // Registration happens here, before the fragment is started, because the activity result
        // API requires it to be done by then.
        vehicleInfoLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onVehicleResult);
    }

    private void onContactClick(View view) {
        showContactDialog();
    }

    private void onSaveClick(View view) {
        // getCurrentUser is null until the first load finishes; a tap on save before that does
        // nothing.
        UserData userData = viewModel.getCurrentUser();
        if (userData == null) return;
        // userData is the same object the ViewModel keeps as its current user, so these edits
        // change that object even if validation then rejects the update.
        userData.firstName = firstNameField.getText().toString();
        userData.lastName = lastNameField.getText().toString();
        userData.phoneNumber = phoneNumberField.getText().toString();
        viewModel.updateUser(requireActivity(), userData);
    }

    private void onCreditCardsClick(View view) {
        Intent myIntent = new Intent(getActivity(), CreditCardsActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if this screen is already in the task, the activities
        // above it are finished instead of a second copy being stacked on top.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    }

    private void onPasswordClick(View view) {
        Intent myIntent = new Intent(getActivity(), PasswordActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    }

    private void onVehicleClick(View view) {
        UserData userData = viewModel.getCurrentUser();
        if (userData == null) return;
        Intent intent = new Intent(requireActivity(), VehicleInfoActivity.class);
        intent.putExtra("isProfile", true);
        // The text fields are sent as currently typed, even if not yet saved, while the plate,
        // auto payment and category come from the last cached UserData.
        intent.putExtra("name", firstNameField.getText().toString());
        intent.putExtra("surname", lastNameField.getText().toString());
        intent.putExtra("phoneNumber", phoneNumberField.getText().toString());
        intent.putExtra("carPlate", userData.getCarPlate());
        intent.putExtra("isAutoPayment", userData.isAutoPayment());
        intent.putExtra("carCategory", userData.getCarCategory());
        vehicleInfoLauncher.launch(intent);
    }

    private void onVehicleResult(@NonNull ActivityResult result) {
        // Only RESULT_OK leads to switchAccount, which drops queued work, builds a new repository
        // from this fragment's AuthStateManager and Configuration and loads the user again; any
        // other result changes nothing.
        if (result.getResultCode() == Activity.RESULT_OK) {
            viewModel.switchAccount(requireActivity(), authStateManager, configuration);
        }
    }

    private void observeViewModel() {
        // The observers are tied to the view lifecycle, so they go away with the view and are
        // added again for the next one, and LiveData then delivers each latest value to them.
        viewModel.getLoadingLiveData().observe(getViewLifecycleOwner(), this::setProgressVisible);
        viewModel.getMessageLiveData().observe(getViewLifecycleOwner(), this::showEventMessage);
        viewModel.getUserDataLiveData().observe(getViewLifecycleOwner(), this::bindUserData);
    }

    private void bindUserData(UserData userData) {
        // Runs for every posted UserData and overwrites whatever is typed, including after a save,
        // which posts the saved object back.
        headerText.setText(userData.getDisplayName());
        firstNameField.setText(userData.getFirstName());
        lastNameField.setText(userData.getLastName());
        phoneNumberField.setText(userData.getPhoneNumber());
    }

    private void setProgressVisible(Boolean isVisible) {
        // INVISIBLE rather than GONE keeps the view's layout space, so the screen does not shift
        // when loading toggles.
        rootView.findViewById(R.id.c2).setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private void showEventMessage(EventWrapper<Integer> wrapper) {
        // The latest message is delivered again whenever a new view starts observing, so the toast
        // depends on getContentIfNotHandled returning non-null, while the text id itself is read
        // with peekContent.
        if (wrapper.getContentIfNotHandled() != null) {
            Toast.makeText(requireActivity(), getResources().getText(wrapper.peekContent()), Toast.LENGTH_SHORT).show();
        }
    }

    private void showContactDialog() {
        YesNoDialog dialog = new YesNoDialog(getContext(), getContext().getString(R.string.T),
                getContext().getString(R.string.W1),
                getContext().getString(R.string.I0));
        // The listener receives whether the positive choice was made; sendSupportEmail returns at
        // once when it was not.
        dialog.setCloseListener(isOk -> sendSupportEmail(isOk));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void sendSupportEmail(boolean isOk) {
        if (!isOk)
            return;

        try {
            // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; the
            // recipient, subject and body travel as extras.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Helper.getSupportEmail()});
            intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.l1));
            intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.S));
            // When no installed app can handle the intent, nothing happens; an exception while
            // building or starting it shows a short error toast instead.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception ex) {
            Toast.makeText(requireActivity().getApplicationContext(), "Error / greška", Toast.LENGTH_SHORT).show();
        }
    }
}
