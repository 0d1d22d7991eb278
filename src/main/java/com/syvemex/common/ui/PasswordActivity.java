/*
 * Lets the user set a new password in one of two modes, chosen by the launch intent: a non-empty
 * passwordToken extra means a reset, otherwise the password is changed using the current one.
 * onCreate reads the extras and builds the repository, then bindViews and setupListeners wire the
 * views. Each keystroke in any of the three fields reruns validatePasswordFields, which recolours
 * the rule indicators. On submit the same validation gates a request that runs on a single-thread
 * executor. The result is posted back to the UI thread, where handleAccountResponse either shows
 * an error toast or opens LoginActivity and finishes.
 */
package com.syvemex.common.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.account.LoginActivity;
import com.syvemex.common.server.model.ChangePasswordModel;
import com.syvemex.common.server.model.GenericResponseModel;
import com.syvemex.common.server.model.ResetPasswordRequestModel;
import com.syvemex.common.server.repository.AccountRepository;
import com.syvemex.common.util.Helper;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PasswordActivity extends AppCompatActivity {

    AuthStateManager authStateManager;
    EditText newPasswordField;
    EditText currentPasswordField;
    EditText confirmPasswordField;
    TextView matchIndicator;
    TextView lengthIndicator;
    TextView digitIndicator;
    TextView upperIndicator;
    TextView lowerIndicator;
    TextView termsLink;

    LinearLayout termsLayout;


    TextView backButton;

    TextView termsError;
    ExecutorService executor;

    AccountRepository accountRepository;
    /**
     * Both start empty but are overwritten in onCreate by getStringExtra, which yields null when
     * the extra is absent.
     */
    String passwordToken ="";
    String email ="";
    /**
     * Forwarded unchanged to LoginActivity after a successful request.
     */
    Boolean shouldShowIntroduction = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.n);
        authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);
        // One background thread, so submitted requests run one at a time in the order they were
        // submitted.
        executor = Executors.newSingleThreadExecutor();

        accountRepository = new AccountRepository(authStateManager, configuration.getApiUri(), configuration.getClientId());

        Intent i = getIntent();
        passwordToken = i.getStringExtra("passwordToken");
        email = i.getStringExtra("email");
        shouldShowIntroduction = i.getBooleanExtra("shouldShowIntroduction", false);

        // Views must be bound before the lines below touch backButton, termsLayout and termsLink,
        // because until then those fields are still null.
        bindViews();

        backButton.setVisibility(i.getBooleanExtra("shouldHideBackButton", false) ? View.GONE : View.VISIBLE);
        // Reset mode holds for any non-empty token; a null or empty token, as when the extra is
        // missing, means change mode. onSubmitClicked makes the same test to pick the request.
        isResetMode = !TextUtils.isEmpty(passwordToken);

        // Change mode hides the terms block and the view e1. Reset mode hides the current-password
        // field and the match indicator, which is why validation does not require a current
        // password in reset mode.
        if (!isResetMode){
            findViewById(R.id.e1).setVisibility(View.GONE);
            termsLayout.setVisibility(View.GONE);
            termsLink.setVisibility(View.GONE);
        } else{
            findViewById(R.id.n0).setVisibility(View.GONE);
            findViewById(R.id.f3).setVisibility(View.GONE);
        }


        // Listeners are attached last, after isResetMode is set, since the validation and submit
        // callbacks read it.
        setupListeners();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (executor != null){
            // shutdownNow interrupts a request that is still running and discards any queued one.
            executor.shutdownNow();
        }
    }

    /**
     * Set once in onCreate, then read by validation and by submit.
     */
    boolean isResetMode = false;


    private void setupListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        termsLink.setOnClickListener(this::onTermsClicked);
        // Tapping the terms error text only ever ticks the checkbox; this path never clears it.
        termsError.setOnClickListener(this::onTermsCheckClicked);


        // Each of the three watchers reruns the full validation on every change, so the indicators
        // update whichever field the user is typing in.
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validatePasswordFields();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                validatePasswordFields();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        currentPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                validatePasswordFields();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.N).setOnClickListener(this::onSubmitClicked);
    }

    /**
     * Resolves every view once. termsCheckBox is declared further down the class but is bound here
     * with the rest.
     */
    private void bindViews() {
        newPasswordField = findViewById(R.id.q0);
        currentPasswordField = findViewById(R.id.n0);
        confirmPasswordField = findViewById(R.id.m0);
        matchIndicator = findViewById(R.id.f3);
        lengthIndicator = findViewById(R.id.Z2);
        digitIndicator = findViewById(R.id.d3);
        upperIndicator = findViewById(R.id.u3);
        lowerIndicator = findViewById(R.id.X2);
        backButton = findViewById(R.id.I2);
        termsError = findViewById(R.id.n3);
        termsLink = findViewById(R.id.e3);
        termsCheckBox = findViewById(R.id.U);
        termsLayout = findViewById(R.id.f1);
    }

    /**
     * Returns true only when the current-password rule, the match rule and all four new-password
     * rules hold; as a side effect it recolours each indicator whose rule is met. Example: new and
     * confirm both "Abcdefg1" with current "x" pass, because the length is 8 and the string has
     * digit '1', upper 'A', lowers 'b' to 'g', and both strings are equal.
     */
    private boolean validatePasswordFields() {
        String current = currentPasswordField.getText().toString();
        String newPwd = newPasswordField.getText().toString();
        String confirm = confirmPasswordField.getText().toString();

        // Only change mode demands a non-empty current password, since reset mode has no such
        // field.
        boolean isOldPasswordValid = isResetMode || current.length() != 0;

        boolean minLength = false;
        boolean hasNumber = false;
        boolean hasCapital = false;
        boolean hasSmall = false;
        boolean isMatch;
        // The match is only checked once the new password reaches 8 characters, so two equal
        // 7-character strings count as not matching. Length is counted in UTF-16 chars by
        // String.length.
        if (newPwd.length() >= 8) {
            lengthIndicator.setTextColor(getResources().getColor(R.color.d));
            minLength = true;
            if (newPwd.equals(confirm)) {
                matchIndicator.setTextColor(getResources().getColor(R.color.d));
                isMatch = true;
            } else {
                isMatch = false;
            }
        } else {
            isMatch = false;
        }
        // Each char is tested as digit, then upper, then lower. A char that is none of these, such
        // as '!', counts toward nothing, and one char of each class anywhere in the string is
        // enough.
        for (int i = 0; i < newPwd.length(); i++) {
            char c = newPwd.charAt(i);
            if (Character.isDigit(c)) {
                digitIndicator.setTextColor(getResources().getColor(R.color.d));
                hasNumber = true;
            } else if (Character.isUpperCase(c)) {
                upperIndicator.setTextColor(getResources().getColor(R.color.d));
                hasCapital = true;
            } else if (Character.isLowerCase(c)) {
                lowerIndicator.setTextColor(getResources().getColor(R.color.d));
                hasSmall = true;
            }
        }

        boolean isPasswordValid = minLength && hasNumber && hasCapital && hasSmall;

        return isOldPasswordValid && isMatch && isPasswordValid;
    }

    protected CheckBox termsCheckBox;
    private void onTermsCheckClicked(View view) {
        termsCheckBox.setChecked(true);
    }

    /**
     * Opens the terms page in WebViewActivity and passes the device's language code as the
     * language parameter, e.g. "terms-and-conditions?language=en".
     */
    private void onTermsClicked(View view) {
        Configuration.getInstance(this);
        String lang = Locale.getDefault().getLanguage();
        openWebPage(Helper.getWebsiteUrl() +"terms-and-conditions?language="+lang);
    }

    private void onSubmitClicked(View view) {

        // In reset mode the terms box is checked before anything else. When it is unticked, only
        // the terms error text is recoloured and the method returns.
        if (isResetMode && !termsCheckBox.isChecked()){
            termsError.setTextColor(Color.parseColor("#D21404"));
            return;
        }

        // Validation runs again here because the button can be tapped at any time; the indicators
        // alone do not block it.
        if (!validatePasswordFields()) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.i0), Toast.LENGTH_SHORT).show();
            return;
        }
        // Both values are read on the UI thread and captured in the model before the background
        // task starts, so the task never touches the views.
        String newPwd = newPasswordField.getText().toString();
        String oldPwd = currentPasswordField.getText().toString();

        // Same test as isResetMode. An empty token sends a change request carrying the current
        // password; a non-empty one sends a reset request carrying the token instead.
        if (TextUtils.isEmpty(passwordToken)){
            ChangePasswordModel changePasswordModel = new ChangePasswordModel(email, oldPwd, newPwd);
            executor.submit(() -> {
                sendChangePassword(changePasswordModel);
            });
        }
        else{
            ResetPasswordRequestModel  resetPasswordModel = new ResetPasswordRequestModel(email, newPwd, passwordToken);
            executor.submit(() -> {
                sendResetPassword(resetPasswordModel);
            });
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Runs on the executor thread, where the repository call returns its response directly. The
     * result is then handed to the UI thread, because the handler shows toasts and starts
     * activities.
     */
    private void sendResetPassword(ResetPasswordRequestModel model) {
        GenericResponseModel response = accountRepository.resetPassword(this, model);
        runOnUiThread(() -> onResetPasswordResult(response));
    }

    private void onResetPasswordResult(GenericResponseModel response) {
        handleAccountResponse(response);
    }

    private void sendChangePassword(ChangePasswordModel model) {
        GenericResponseModel response = accountRepository.changePassword(this, model);
        runOnUiThread(() -> onChangePasswordResult(response));
    }

    /**
     * Shared by reset and change. A failed response shows a generic toast and leaves the screen
     * open for another try. A successful one replaces this screen with LoginActivity and forwards
     * shouldShowIntroduction.
     */
    private void handleAccountResponse(GenericResponseModel response) {
        if (!response.isSuccessful()) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.g0), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("shouldShowIntroduction", shouldShowIntroduction);
        startActivity(i);
        finish();
    }

    private void onChangePasswordResult(GenericResponseModel response) {
        handleAccountResponse(response);
    }



    /**
     * The url travels in the "url" extra, which WebViewActivity reads and closes without when it
     * is empty.
     */
    private void openWebPage(String url) {
        Intent i = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        i.putExtras(bundle);
        startActivity(i);
    }
}
