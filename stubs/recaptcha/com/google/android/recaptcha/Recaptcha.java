// Stand-in for com.google.android.recaptcha.Recaptcha of Google's reCAPTCHA Android client, which
// no package registry here serves. Only what ui/VehicleInfoActivity calls: getTasksClient(
// Application, String) and the listeners it adds to the result. No network: the client is made
// locally and tokens are produced locally (see RecaptchaTasksClient).
package com.google.android.recaptcha;

import android.app.Application;

public final class Recaptcha {

    private Recaptcha() {
    }

    /**
     * Completes at once: with a client for a non-empty site key, with a failure for an empty one.
     */
    public static RecaptchaTasksClient.Task<RecaptchaTasksClient> getTasksClient(Application application, String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) {
            return RecaptchaTasksClient.Task.failed(new IllegalArgumentException("empty site key"));
        }
        return RecaptchaTasksClient.Task.succeeded(new RecaptchaTasksClient(siteKey));
    }
}
