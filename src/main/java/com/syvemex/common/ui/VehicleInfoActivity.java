/*
 * Collects a vehicle plate and category, either to finish sign-up or to edit the vehicle on an
 * existing profile, depending on the isProfile extra. The remaining personal and account values
 * arrive as intent extras and are only carried through into the request models. In profile mode,
 * submit passes a UserData to ProfileViewModel, whose message LiveData is shown as toasts. In
 * sign-up mode, submit checks the category, plate and terms, obtains a reCAPTCHA token for the
 * SIGNUP action, and creates the account on a single-thread executor; it then returns to the UI
 * thread to open LoginActivity or show an error. The reCAPTCHA client is fetched asynchronously in
 * onCreate, and sign-up submit needs it to have arrived first.
 */
package com.syvemex.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.account.LoginActivity;
import com.syvemex.common.model.UserData;
import com.syvemex.common.server.model.CreateAccountModel;
import com.syvemex.common.server.model.GenericResponseModel;
import com.syvemex.common.server.repository.AccountRepository;
import com.syvemex.common.ui.profile.ProfileViewModel;
import com.syvemex.common.ui.profile.ProfileViewModelFactory;
import com.syvemex.common.util.Helper;
import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VehicleInfoActivity extends AppCompatActivity {
    private String name;
    private String surname;
    private String phoneNumber;
    private String email;
    private String password;
    private Boolean isProfile;
    private Boolean isAutoPayment;
    private String carPlate;
    /**
     * 0 means no category is chosen; 1 to 8 are the menu choices mapped by categoryForViewId, and
     * sign-up refuses 0.
     */
    private Integer carCategory = 0;
    EditText plateField;
    Button submitButton;
    RelativeLayout categoryLayout;
    LinearLayout autoPaymentSection;
    CheckBox autoPaymentCheckBox;
    CheckBox termsCheckBox;
    TextView autoPaymentLink;
    TextView termsLink;
    TextView categoryText;
    LinearLayout extraLayout;
    AccountRepository accountRepository;
    private ProfileViewModel profileViewModel;
    /**
     * True while a finger drags the scroll view, so the keyboard is hidden only for scrolls that
     * happen during a drag.
     */
    private boolean isTouching = false;
    /**
     * Stays null until the success callback in setupRecaptcha runs, and remains null if that setup
     * fails.
     */
    private RecaptchaTasksClient recaptchaClient = null;

    private final String recaptchaSiteKey = "YOUR_RECAPTCHA_SITE_KEY";

    ExecutorService executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.q);

        // Started first so the client request is already in flight while the rest of the screen is
        // set up.
        setupRecaptcha();

        AuthStateManager authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);

        executor = Executors.newSingleThreadExecutor();

        accountRepository = new AccountRepository(authStateManager, configuration.getApiUri(), configuration.getClientId());
        // The view model is scoped to this activity and is built by ProfileViewModelFactory from
        // the same auth state and configuration as the repository.
        profileViewModel = ViewModelProviders.of(this, new ProfileViewModelFactory(authStateManager, configuration)).get(ProfileViewModel.class);

        Intent i = getIntent();
        email = i.getStringExtra("email");
        password = i.getStringExtra("password");

        isProfile = i.getBooleanExtra("isProfile", false);
        isAutoPayment = i.getBooleanExtra("isAutoPayment", false);

        name = i.getStringExtra("name");
        surname = i.getStringExtra("surname");
        phoneNumber = i.getStringExtra("phoneNumber");
        carPlate = i.getStringExtra("carPlate");
        // Defaults to 0, the no-category value, when the extra is absent.
        carCategory = i.getIntExtra("carCategory", 0);

        // bindViews reads isProfile, carPlate, carCategory and isAutoPayment, so the extras must
        // be read before it runs.
        bindViews();
        setupListeners();
    }

    private void setupRecaptcha() {
        // Both listeners are registered with this activity, so they run on the main thread and are
        // tied to the activity's lifecycle.
        Recaptcha.getTasksClient(getApplication(), recaptchaSiteKey)
                .addOnSuccessListener(this, recaptchaTasksClient -> {
                    recaptchaClient = recaptchaTasksClient;
                })
                .addOnFailureListener(this, e -> {
                    onRecaptchaError(e);
                });
    }

    private static void onRecaptchaError(Exception e) {
    }

    /**
     * Maps a category number to its label string; any value outside 1 to 8, including 0, falls
     * through to R.string.t1. For example, 3 gives R.string.D1.
     */
    private String categoryLabel(int i){
        return getString( i == 1 ? R.string.F0 :
                        i == 2 ? R.string.r1 :
                        i == 3 ? R.string.D1 :
                        i == 4 ? R.string.S1 :
                        i == 5 ? R.string.z :
                        i == 6 ? R.string.c1 :
                        i == 7 ? R.string.x :
                        i == 8 ? R.string.O1 :
                        R.string.t1);

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (executor != null){
            executor.shutdownNow();
        }
    }

    private void setupListeners() {
        categoryLayout.setOnClickListener(this::showCategoryMenu);
        submitButton.setOnClickListener(this::onSubmitClicked);

        autoPaymentLink.setOnClickListener(this::onAutoPaymentClicked);
        termsLink.setOnClickListener(this::onTermsClicked);

        // Closing, like the back key, reports RESULT_OK to the caller.
        findViewById(R.id.j).setOnClickListener(this::onCloseClicked);

        // Observed with this activity as lifecycle owner, so messages are delivered only while it
        // is active.
        profileViewModel.getMessageLiveData().observe(this, this::onErrorEvent);
    }

    /**
     * A toast appears only when getContentIfNotHandled returns non-null; the message id for it is
     * then read with peekContent.
     */
    private void onErrorEvent(EventWrapper<Integer> eventWrapper) {
        if (eventWrapper.getContentIfNotHandled() != null) {
            Integer messageId = eventWrapper.peekContent();
            Toast.makeText(this, getResources().getText(messageId), Toast.LENGTH_SHORT).show();
        }
    }

    private void onCloseClicked(View view) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The item's title becomes the shown label and its id is turned into a category number.
     * Returning true marks the click as consumed.
     */
    private boolean onCategorySelected(MenuItem item) {
        categoryText.setText(item.getTitle());
        carCategory = categoryForViewId(item.getItemId());
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        plateField = findViewById(R.id.S);
        categoryLayout = findViewById(R.id.P3);
        submitButton = findViewById(R.id.d0);
        autoPaymentSection = findViewById(R.id.E2);
        extraLayout = findViewById(R.id.a1);
        autoPaymentCheckBox = findViewById(R.id.Z0);
        autoPaymentLink = findViewById(R.id.Y0);
        categoryText = findViewById(R.id.r2);
        termsCheckBox = findViewById(R.id.V);
        termsLink = findViewById(R.id.A3);

        // Profile mode swaps z0 for b2, hides the auto-payment section and prefills the fields
        // from the extras. The hidden checkbox is still set, so its value goes back unchanged
        // inside UserData on submit.
        if (isProfile) {
            findViewById(R.id.z0).setVisibility(View.GONE);
            findViewById(R.id.b2).setVisibility(View.VISIBLE);

            autoPaymentSection.setVisibility(View.GONE);

            submitButton.setText(R.string.q1);
            autoPaymentCheckBox.setChecked(this.isAutoPayment);
            plateField.setText(carPlate);

            categoryText.setText(this.categoryLabel(carCategory));
        }

        // Remember whether the user is dragging, so scrolling can hide the keyboard
        ScrollView scrollView = findViewById(R.id.p2);
        // Returns false so the scroll view still receives the touch and scrolls normally; this
        // listener only records the drag state.
        scrollView.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                isTouching = true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                isTouching = false;
            }
            return false;
        });
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        // Fires on every scroll change. The keyboard is hidden only while the view is shown, a
        // view has focus and a drag is in progress, and plateField loses focus along with it.
        vto.addOnScrollChangedListener(() -> {
            if(scrollView.isShown()) {
                View v = getCurrentFocus();
                if (v != null && isTouching) {
                    plateField.clearFocus();
                    dismissKeyboard(v);
                }
            }
        });
    }

    private void onAutoPaymentClicked(View view) {
        openAutoPaymentPage();
    }

    private void onTermsClicked(View view) {
        openTermsPage();
    }

    /**
     * Opens the site's automatic-payment page in WebViewActivity with the device language, e.g.
     * "automatic-payment?language=de".
     */
    private void openAutoPaymentPage() {
        String lang = Locale.getDefault().getLanguage();
        Intent i = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", Helper.getWebsiteUrl() +"automatic-payment?language="+lang);
        i.putExtras(bundle);
        startActivity(i);
    }

    private void openTermsPage() {
        String lang = Locale.getDefault().getLanguage();
        Intent i = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", Helper.getWebsiteUrl() +"terms-and-conditions?language="+lang);
        i.putExtras(bundle);
        startActivity(i);
    }

    private void onSubmitClicked(View view) {
        // Focus and keyboard are cleared first in both modes, before any check can return.
        plateField.clearFocus();
        dismissKeyboard(view);

        if (isProfile) {
            // Profile updates skip the sign-up checks, so the plate text and carCategory go into
            // UserData as they are.
            UserData userData = new UserData(name, surname, phoneNumber, plateField.getText().toString(), carCategory, autoPaymentCheckBox.isChecked());
            profileViewModel.updateUser(this, userData);
        } else {
            // Checks run in the order category, plate, terms, and stop at the first failure, so
            // each tap shows at most one message.
            if (carCategory == 0) {
                Toast.makeText(this, R.string.u0, Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(plateField.getText())) {
                Toast.makeText(this, R.string.v0, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!termsCheckBox.isChecked()){

                // An unticked terms box is flagged only by recolouring the terms link with a fixed
                // colour; no toast is shown.
                termsLink.setTextColor(Color.parseColor("#D21404"));

                return;
            }

            // Without a client (setup not finished or failed) the user is asked to try again.
            if (recaptchaClient == null) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.g0), Toast.LENGTH_SHORT).show();
                return;
            }
            // The token arrives on the main thread through the activity-scoped listener, and only
            // then is the network call moved to the executor.
            recaptchaClient.executeTask(RecaptchaAction.SIGNUP)
                    .addOnSuccessListener(this, recaptchaToken -> {
                        submitCreateAccount(recaptchaToken);
                    })
                    .addOnFailureListener(this, e -> {
                        onRecaptchaFailure(e);
                    });

        }
    }

    private static void onRecaptchaFailure(Exception e) {
    }

    /**
     * Moves the work to the background thread, because createAccount returns its response directly
     * and the UI thread must not wait on it.
     */
    private void submitCreateAccount(final String recaptchaToken) {
        executor.submit(() -> {
            sendCreateAccount(recaptchaToken);
        });
    }

    private void sendCreateAccount(String recaptchaToken) {
        // The model combines the email and password from the intent with the plate, category and
        // auto-payment choice on screen, the reCAPTCHA token and the device language code.
        CreateAccountModel model = new CreateAccountModel(email, password, plateField.getText().toString(), carCategory, recaptchaToken, autoPaymentCheckBox.isChecked(), Locale.getDefault().getLanguage());
        GenericResponseModel response = accountRepository.createAccount(this, model);
        // Back to the UI thread, because the result handler shows toasts and starts activities.
        runOnUiThread(() -> onCreateAccountResult(response));
    }

    private void onCreateAccountResult(GenericResponseModel response) {
        openLoginAndFinish(response);
    }

    /**
     * A fresh popup is built from R.menu.a on each tap, anchored to the view that was tapped.
     */
    private void showCategoryMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.a, popup.getMenu());
        popup.setOnMenuItemClickListener(this::onCategorySelected);
        popup.show();
    }

    /**
     * Turns a menu item id into a category number from 1 to 8. An unknown id gives 0, which
     * sign-up then rejects as no category chosen.
     */
    private Integer categoryForViewId(int id) {
         if (id == R.id.y1) {
            return 1;
        } else if (id == R.id.q2) {
            return 2;
        }else if (id == R.id.B2) {
            return 3;
        }
        else if (id == R.id.O3) {
            return 4;
        }
        else if (id == R.id.Q) {
            return 5;
        }
        else if (id == R.id.R1) {
            return 6;
        }
        else if (id == R.id.z) {
            return 7;
        }
        else if (id == R.id.J3) {
            return 8;
        }
        else {
            return 0;
        }
    }


    /**
     * A failed response keeps the user on this screen with a generic toast. A successful one opens
     * LoginActivity with no extras and closes this screen.
     */
    private void openLoginAndFinish(GenericResponseModel model) {
        if (!model.isSuccessful()) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.g0), Toast.LENGTH_SHORT).show();
            return;
        }

        startActivity(new Intent(this,LoginActivity.class));
        finish();
    }

    /**
     * Uses the given view's window token. Nothing happens when the input method service is
     * unavailable.
     */
    public void dismissKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (null != imm){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sets RESULT_OK before the default back handling finishes the activity, so the caller gets
     * the same result as from the close button.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }
}
