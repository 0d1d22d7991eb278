/*
 * Collects an e-mail address and a password typed twice, then checks them in a fixed order:
 * address format, password strength, then whether the two passwords match. Only the first failure
 * is reported, as an error on its field, which also takes focus. When all three checks pass, the
 * values go to VehicleInfoActivity as extras, with isProfile set to false.
 */
package com.syvemex.common.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.syvemex.common.R;
import com.syvemex.common.ui.VehicleInfoActivity;

/**
 * First sign-up step: e-mail and password, typed twice. Once they pass the checks, the vehicle
 * step (VehicleInfoActivity in sign-up mode) takes them and creates the account.
 */
public class CreateAccountActivity extends AppCompatActivity {

    /**
     * The three fields are bound in onCreate and are read only when Continue is clicked, so they
     * are never null by then.
     */
    EditText emailField;
    EditText passwordField;
    EditText confirmPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        emailField = findViewById(R.id.create_account_email);
        passwordField = findViewById(R.id.create_account_password);
        confirmPasswordField = findViewById(R.id.create_account_confirm_password);

        findViewById(R.id.create_account_continue).setOnClickListener(this::onContinueClicked);
        findViewById(R.id.create_account_back).setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Each check returns on failure, so an invalid address hides any password problem until it is
     * corrected.
     */
    private void onContinueClicked(View view) {
        dismissKeyboard(view);

        // Only the address is trimmed, so a leading or trailing space stays part of the password
        // and has to be typed the same way in the confirmation.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String confirm = confirmPasswordField.getText().toString();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showFieldError(emailField, R.string.create_account_error_email);
            return;
        }
        if (!isStrongPassword(password)) {
            showFieldError(passwordField, R.string.create_account_error_password);
            return;
        }
        if (!password.equals(confirm)) {
            showFieldError(confirmPasswordField, R.string.create_account_error_mismatch);
            return;
        }

        // This screen is not finished, so going back from the next step returns here.
        Intent intent = new Intent(this, VehicleInfoActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        intent.putExtra("isProfile", false);
        startActivity(intent);
    }

    /**
     * The same rules as the password screen: at least 8 characters with a digit, an upper-case
     * and a lower-case letter.
     */
    private static boolean isStrongPassword(String password) {
        // Each character sets at most one flag; symbols and spaces count towards the length only.
        // For example, "Passw0rd" has 8 characters, a digit, an upper-case letter and lower-case
        // letters, so it passes. "password1" fails because it has no upper-case letter.
        boolean hasDigit = false;
        boolean hasUpper = false;
        boolean hasLower = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (Character.isUpperCase(c)) {
                hasUpper = true;
            } else if (Character.isLowerCase(c)) {
                hasLower = true;
            }
        }
        return password.length() >= 8 && hasDigit && hasUpper && hasLower;
    }

    private void showFieldError(EditText field, int messageId) {
        field.setError(getString(messageId));
        field.requestFocus();
    }

    public void dismissKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The input method service may be missing, so the call is skipped when it is null.
        if (null != imm) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
