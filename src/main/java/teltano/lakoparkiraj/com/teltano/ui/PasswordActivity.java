/*
 * Lets a user set a new password, either by changing it with the current one or by resetting it
 * with a token taken from the launching intent. onCreate reads the "passwordToken" and "email"
 * extras, shows only the fields that flow needs, and adds watchers that rerun validatePassword on
 * every edit so the rule hints turn green as they are met. On save the form is validated again and
 * the request is run on a single background thread through AccountRepository. The result is posted
 * back to the UI thread, where handleResponse either shows an error toast or opens the login
 * screen and closes this one.
 */
package teltano.lakoparkiraj.com.teltano.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.server.model.ChangePasswordModel;
import teltano.lakoparkiraj.com.teltano.server.model.GenericResponseModel;
import teltano.lakoparkiraj.com.teltano.server.model.ResetPasswordRequestModel;
import teltano.lakoparkiraj.com.teltano.server.repository.AccountRepository;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.ui.account.LoginActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PasswordActivity extends AppCompatActivity {

    EditText newPasswordField;
    EditText currentPasswordField;
    EditText confirmPasswordField;

    TextView passwordsMatchText;
    TextView minCharactersText;
    TextView numberText;
    TextView upperCaseText;
    TextView lowerCaseText;
    TextView backText;

    AccountRepository accountRepository;
    AuthStateManager authStateManager;
    /**
     * Replaced in onCreate by the intent extra, which may be null. Its emptiness decides between
     * the reset and change requests in onSaveClicked.
     */
    String passwordToken = "";
    String email = "";
    /**
     * Set once in onCreate. In validatePassword, true means the current-password field is hidden
     * and not required.
     */
    boolean hasPasswordToken = false;
    /**
     * A single-thread executor, so at most one request runs at a time and repeated saves queue in
     * order.
     */
    ExecutorService executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        accountRepository = new AccountRepository(authStateManager, configuration);

        Intent intent = getIntent();
        passwordToken = intent.getStringExtra("passwordToken");
        email = intent.getStringExtra("email");

        // Must run before setupListeners and before any validatePassword call, since both use the
        // bound fields.
        bindViews();

        // With no token this is the change flow, so the setup info block is hidden. With a token
        // it is the reset flow, so the current-password field and the match hint are hidden.
        hasPasswordToken = !TextUtils.isEmpty(passwordToken);
        if (!hasPasswordToken) {
            findViewById(R.id.linearLayoutSetupPasswordInfo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.editTextCurrentPassword).setVisibility(View.GONE);
            findViewById(R.id.textViewPasswordsMatch).setVisibility(View.GONE);
        }

        setupListeners();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // shutdownNow drops queued requests and interrupts one that is still running.
        if (executor != null)
            executor.shutdownNow();
    }

    private void onBackClicked(View view){
        finish();
    }

    private void onChangePasswordResult(GenericResponseModel response){
        handleResponse(response);
    }

    /**
     * Runs on the executor thread. changePassword returns its response directly, which is then
     * handed to the UI thread, where toasts and activity starts happen.
     */
    private void changePassword(ChangePasswordModel model){
        GenericResponseModel response = accountRepository.changePassword(model);
        runOnUiThread(() -> onChangePasswordResult(response));
    }

    private void onResetPasswordResult(GenericResponseModel response){
        handleResponse(response);
    }

    private void resetPassword(ResetPasswordRequestModel model){
        GenericResponseModel response = accountRepository.resetPassword(model);
        runOnUiThread(() -> onResetPasswordResult(response));
    }

    /**
     * The field text is read here on the UI thread and captured in the request model before it is
     * submitted.
     */
    private void onSaveClicked(View view){
        if (!validatePassword()) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.fill_in_the_form), Toast.LENGTH_SHORT).show();
            return;
        }
        String newPassword = newPasswordField.getText().toString();
        String currentPassword = currentPasswordField.getText().toString();

        // An empty or null token sends a change request that includes the current password.
        // Otherwise a reset request carries the token, and the hidden current-password text is not
        // used.
        if (TextUtils.isEmpty(passwordToken)) {
            ChangePasswordModel changePasswordModel = new ChangePasswordModel(email, currentPassword, newPassword);
            executor.submit(() -> changePassword(changePasswordModel));
        } else {
            ResetPasswordRequestModel resetPasswordRequestModel = new ResetPasswordRequestModel(email, newPassword, passwordToken);
            executor.submit(() -> resetPassword(resetPasswordRequestModel));
        }
    }

    private void setupListeners(){
        backText.setOnClickListener(this::onBackClicked);

        // All three watchers call validatePassword only for its hint-coloring side effect and
        // ignore the returned value.
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validatePassword();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validatePassword();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        currentPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validatePassword();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        findViewById(R.id.buttonSave).setOnClickListener(this::onSaveClicked);
    }

    private void bindViews(){
        newPasswordField = findViewById(R.id.editTextNewPassword);
        currentPasswordField = findViewById(R.id.editTextCurrentPassword);
        confirmPasswordField = findViewById(R.id.editTextConfirmPassword);

        passwordsMatchText = findViewById(R.id.textViewPasswordsMatch);
        minCharactersText = findViewById(R.id.textViewMinCharacters);
        numberText = findViewById(R.id.textViewNumber);
        upperCaseText = findViewById(R.id.textViewUpperCase);
        lowerCaseText = findViewById(R.id.textViewLowerCase);
        backText = findViewById(R.id.textViewBack);
    }

    /**
     * Returns true only when the current password is non-empty (change flow only), the new
     * password has at least 8 characters and equals the confirmation, and it contains a digit, an
     * upper-case letter and a lower-case letter. For example, "Abcdefg1" with a matching
     * confirmation passes, while "abcdefg1" fails for lack of an upper-case letter.
     */
    private boolean validatePassword(){
        boolean validPassword = true;
        boolean haveNumber = false;
        boolean haveUpper = false;
        boolean haveLower = false;

        String currentPassword = currentPasswordField.getText().toString();
        if (!hasPasswordToken)
            validPassword = currentPassword.length() != 0;

        String newPassword = newPasswordField.getText().toString();

        // The confirmation is compared only once the length reaches 8, so a short password leaves
        // the match hint as it was.
        if (newPassword.length() >= 8) {
            minCharactersText.setTextColor(getResources().getColor(R.color.material_green_700));
            String confirmPassword = confirmPasswordField.getText().toString();
            if (newPassword.equals(confirmPassword)) {
                passwordsMatchText.setTextColor(getResources().getColor(R.color.material_green_700));
            }
            else
                validPassword = false;
        }
        else
            validPassword = false;

        // Because of the else-if chain, each character counts toward at most one category. Symbols
        // count toward none but are still accepted.
        for (int i = 0; i < newPassword.length(); i++) {
            char ch = newPassword.charAt(i);
            if (Character.isDigit(ch)) {
                haveNumber = true;
                numberText.setTextColor(getResources().getColor(R.color.material_green_700));
            }
            else if (Character.isUpperCase(ch)) {
                haveUpper = true;
                upperCaseText.setTextColor(getResources().getColor(R.color.material_green_700));
            }
            else if (Character.isLowerCase(ch)) {
                haveLower = true;
                lowerCaseText.setTextColor(getResources().getColor(R.color.material_green_700));
            }
        }

        if (!validPassword)
            return false;
        else if (!haveNumber || !haveUpper)
            return false;
        else if (!haveLower)
            return false;

        return true;
    }

    /**
     * Runs on the UI thread. On success, finish removes this screen so Back does not return to the
     * password form.
     */
    private void handleResponse(GenericResponseModel response){
        if (!response.isSuccessful()) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_try_again_later), Toast.LENGTH_SHORT).show();
        }
        else {
            // Log in again with the new credentials
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
}
