// Stand-in for com.google.android.recaptcha.RecaptchaTasksClient of Google's reCAPTCHA Android
// client, which no package registry here serves. Only what ui/VehicleInfoActivity calls:
// executeTask(RecaptchaAction) and addOnSuccessListener / addOnFailureListener (with an Activity)
// on the result. The real library returns Play services Tasks; here Task is a small completed
// result of its own. The token is made locally from the site key, the action and a random part.
package com.google.android.recaptcha;

import android.app.Activity;

import java.util.UUID;

public final class RecaptchaTasksClient {

    /** A result that is complete when it is made; listeners run on the activity's UI thread. */
    public static final class Task<T> {

        public interface OnSuccessListener<T> {
            void onSuccess(T result);
        }

        public interface OnFailureListener {
            void onFailure(Exception e);
        }

        private final T result;
        private final Exception exception;

        private Task(T result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        static <T> Task<T> succeeded(T result) {
            return new Task<>(result, null);
        }

        static <T> Task<T> failed(Exception exception) {
            return new Task<>(null, exception);
        }

        public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
            // runOnUiThread calls the listener at once when already on the UI thread, whereas Play
            // services Tasks always deliver it later.
            if (exception == null) activity.runOnUiThread(() -> listener.onSuccess(result));
            return this;
        }

        public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
            if (exception != null) activity.runOnUiThread(() -> listener.onFailure(exception));
            return this;
        }
    }

    private final String siteKey;

    RecaptchaTasksClient(String siteKey) {
        this.siteKey = siteKey;
    }

    public Task<String> executeTask(RecaptchaAction action) {
        return Task.succeeded("stub." + siteKey + "." + action.getAction() + "." + UUID.randomUUID());
    }
}
