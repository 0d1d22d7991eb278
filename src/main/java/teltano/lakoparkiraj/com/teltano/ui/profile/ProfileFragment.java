/*
 * Shows and edits the user's profile, and opens the password, bank card and single access screens.
 * onCreateView gets a ProfileViewModel scoped to this fragment, wires the buttons, and observes
 * three LiveData streams: loading drives the progress bar, message ids become toasts, and user
 * data fills the email label and the edit fields. Saving reads the five fields into a UserData and
 * hands it to the view model, which validates it and sends it. Signing out asks for confirmation
 * first, then clears stored accesses, resets the auth state and moves to SingleAccessActivity.
 */
package teltano.lakoparkiraj.com.teltano.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.dialog.YesNoDialog;
import teltano.lakoparkiraj.com.teltano.model.UserData;
import teltano.lakoparkiraj.com.teltano.ui.CreditCardsActivity;
import teltano.lakoparkiraj.com.teltano.ui.PasswordActivity;
import teltano.lakoparkiraj.com.teltano.ui.SingleAccessActivity;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.util.Helper;

import java.util.Objects;

import net.openid.appauth.AuthState;

public class ProfileFragment extends Fragment {

    private void onChangePasswordClick(View view) {
        Intent appIntent = new Intent(getActivity(), PasswordActivity.class);
        // With CLEAR_TOP, if PasswordActivity is already on the back stack, the activities above
        // it are closed instead of a second copy being stacked on top.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(appIntent);
    }

    private void onManageBankCardsClick(View view) {
        Intent appIntent = new Intent(getActivity(), CreditCardsActivity.class);
        // Uses the same back stack handling as the password screen.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(appIntent);
    }

    private static void submitProfile(EditText editTextName, EditText editTextSurname,
                                      EditText editTextPhoneNumber, EditText editTextCarPlate,
                                      EditText editTextCarType, ProfileViewModel profileViewModel, View v) {
        // Values are taken as raw strings with no trimming, and the email is not sent. Validation
        // happens in the view model, so an invalid field produces a toast through the message
        // stream and nothing is sent.
        UserData userData = new UserData(editTextName.getText().toString(),
                editTextSurname.getText().toString(), editTextPhoneNumber.getText().toString(),
                editTextCarPlate.getText().toString(), editTextCarType.getText().toString());
        profileViewModel.updateUser(userData);
    }
    private static void setProgressVisible(ProgressBar progressBar, Boolean progress){
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the form does not
        // shift when loading toggles. The Boolean is unboxed here, and the view model only posts
        // true or false.
        progressBar.setVisibility(progress ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The click only opens the confirmation dialog; nothing is cleared until the user confirms.
     */
    private void onSignOutClick(View view) {
        showSignOutDialog();
    }

    private void showSignOutDialog() {
        YesNoDialog yesNoDialog = new YesNoDialog(getContext(),
                getContext().getString(R.string.sign_out_confirmation),
                getContext().getString(R.string.yes),
                getContext().getString(R.string.no));
        yesNoDialog.setCloseListener(new YesNoDialog.OnFilterDialogClose() {
            @Override
            public void onClosed(boolean confirmed) {
                // Declining leaves the stored accesses and the auth state as they were.
                if (confirmed) {
                    // Local accesses are cleared before the auth state is replaced, so nothing later
                    // reads the old ones.
                    Helper.database.deleteAllAccesses();
                    AuthStateManager authStateManager = AuthStateManager.getInstance(requireActivity());
                    AuthState authState = authStateManager.getCurrent();
                    // Start over with a fresh auth state that keeps the service configuration
                    AuthState newAuthState = new AuthState(Objects.requireNonNull(authState.getAuthorizationServiceConfiguration()));
                    // The last registration response is carried over only when present.
                    if (authState.getLastRegistrationResponse() != null) {
                        newAuthState.update(authState.getLastRegistrationResponse());
                    }
                    // The replacement is built from the configuration alone, so it carries no
                    // authorization or token response from the old state.
                    authStateManager.replace(newAuthState);
                    Intent intent = new Intent(getActivity(), SingleAccessActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // The host activity is finished after the next one starts, so Back does not
                    // return to the profile of the signed-out user.
                    requireActivity().finish();
                }
            }
        });
        yesNoDialog.setCanceledOnTouchOutside(true);
        yesNoDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AuthStateManager authStateManager = AuthStateManager.getInstance(requireActivity());
        Configuration configuration = Configuration.getInstance(requireActivity());

        // The view model is scoped to this fragment. The factory builds one only when none exists
        // yet, so the profile load started in its constructor runs once and survives configuration
        // changes.
        ProfileViewModel profileViewModel = ViewModelProviders.of(this, new ProfileViewModelFactory(authStateManager, configuration)).get(ProfileViewModel.class);

        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        TextView textViewEmail = root.findViewById(R.id.textViewEmail);
        EditText editTextName = root.findViewById(R.id.editTextName);
        EditText editTextSurname = root.findViewById(R.id.editTextSurname);
        EditText editTextPhoneNumber = root.findViewById(R.id.editTextPhoneNumber);
        EditText editTextCarPlate = root.findViewById(R.id.editTextCarPlate);
        EditText editTextCarType = root.findViewById(R.id.editTextCarType);
        View buttonSignOut = root.findViewById(R.id.sign_out);
        buttonSignOut.setOnClickListener(this::onSignOutClick);
        View buttonSaveChanges = root.findViewById(R.id.save_changes);
        // The lambda captures the field views of this inflated layout together with the view
        // model, so a save reads whatever is currently typed.
        buttonSaveChanges.setOnClickListener((view) ->{submitProfile(editTextName, editTextSurname, editTextPhoneNumber, editTextCarPlate, editTextCarType, profileViewModel, view);});
        View buttonManageBankCards = root.findViewById(R.id.manage_bank_cards);
        buttonManageBankCards.setOnClickListener(this::onManageBankCardsClick);
        View buttonChangePassword = root.findViewById(R.id.change_password);
        buttonChangePassword.setOnClickListener(this::onChangePasswordClick);
        ProgressBar progressBar = root.findViewById(R.id.progressBar);

        // Observers are tied to the view lifecycle, so they stop when the view is destroyed. A
        // recreated view receives the latest value of each stream right away.
        profileViewModel.getLoading().observe(getViewLifecycleOwner(), (progress) -> {
            setProgressVisible(progressBar, progress);
        });

        profileViewModel.getMessage().observe(getViewLifecycleOwner(), new androidx.lifecycle.Observer<Integer>() {
            @Override
            public void onChanged(Integer messageId) {
                // messageId is a string resource id that the view model posted.
                Toast.makeText(requireActivity().getApplicationContext(), getResources().getText(messageId), Toast.LENGTH_SHORT).show();
            }
        });

        profileViewModel.getUserData().observe(getViewLifecycleOwner(), new androidx.lifecycle.Observer<UserData>() {
            @Override
            public void onChanged(UserData userData) {
                // Every field is overwritten whenever user data arrives, including on view
                // recreation, so text that was typed but not saved is replaced by the loaded
                // profile.
                textViewEmail.setText(userData.getEmail());
                editTextName.setText(userData.getFirstName());
                editTextSurname.setText(userData.getLastName());
                editTextPhoneNumber.setText(userData.getPhoneNumber());
                editTextCarPlate.setText(userData.getCarPlate());
                editTextCarType.setText(userData.getCarType());
            }
        });
        return root;
    }
}
