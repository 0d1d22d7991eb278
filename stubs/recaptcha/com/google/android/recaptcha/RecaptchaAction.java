// Stand-in for com.google.android.recaptcha.RecaptchaAction of Google's reCAPTCHA Android client,
// which no package registry here serves. Only the SIGNUP action that ui/VehicleInfoActivity uses.
package com.google.android.recaptcha;

public final class RecaptchaAction {

    public static final RecaptchaAction SIGNUP = new RecaptchaAction("signup");

    private final String action;

    private RecaptchaAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
