/*
 * Shows booking details received as extras and lets the user pay for them. onCreate fills the
 * screen from the extras, then queues two background loads on one worker thread, credit cards
 * first and user info second. The spinner those loads show also acts as a lock that blocks the
 * book button until the user info load hides it. Choosing a payment type builds a reservation
 * request, which the same worker sends to the server. The result either opens a web view through
 * an activity-result launcher or shows a response dialog; on success, either path ends the screen
 * with RESULT_OK and an OperationSuccessful flag.
 */
package teltano.lakoparkiraj.com.teltano.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.dialog.PaymentResponseDialog;
import teltano.lakoparkiraj.com.teltano.dialog.PaymentTypeDialog;
import teltano.lakoparkiraj.com.teltano.model.PaymentType;
import teltano.lakoparkiraj.com.teltano.server.model.GenericResultModel;
import teltano.lakoparkiraj.com.teltano.server.model.ReserveParkingSpaceModel;
import teltano.lakoparkiraj.com.teltano.server.model.UserCreditCardModel;
import teltano.lakoparkiraj.com.teltano.server.model.UserInfoModel;
import teltano.lakoparkiraj.com.teltano.server.repository.GateAccessRepository;
import teltano.lakoparkiraj.com.teltano.server.repository.ParkingPlaceRepository;
import teltano.lakoparkiraj.com.teltano.server.repository.PaymentRepository;
import teltano.lakoparkiraj.com.teltano.server.repository.UserInfoRepository;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.util.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookingActivity extends AppCompatActivity {
    /**
     * Starts empty and is replaced by the card load on the worker thread; the payment dialog
     * receives whatever list is held when it opens.
     */
    List<UserCreditCardModel> creditCards = new ArrayList<>();
    ReserveParkingSpaceModel reservationRequest;
    /**
     * Set only from a server result; once it is true the book button does nothing, which blocks a
     * second payment.
     */
    Boolean paymentSuccessful = false;
    /**
     * startTime and endTime are parsed from the extras and sent unchanged in the reservation
     * request.
     */
    Date startTime;
    Date endTime;

    AuthStateManager authStateManager;
    PaymentRepository paymentRepository;
    UserInfoRepository userInfoRepository;
    GateAccessRepository gateAccessRepository;

    /**
     * Registered in setListeners during onCreate, since the Activity Result API requires
     * registration before the activity is started.
     */
    ActivityResultLauncher<Intent> paymentLauncher;

    /**
     * A single worker thread, so the two loads and the payment call run one after another in
     * submission order, which the spinner handling depends on.
     */
    ExecutorService executor;
    LinearLayout descriptionLayout;
    TextView backButton;
    TextView descriptionText;
    Button navigateButton;
    TextView facilityName;
    TextView facilityAddress;
    TextView totalPriceValue;
    TextView carPlateValue;
    TextView validityFrom;
    TextView validityTo;

    ImageView bookButton;
    ProgressBar progressBar;
    /**
     * accessGroupId, latitude and longitude come from the extras and fall back to 0 when those
     * extras are absent.
     */
    int accessGroupId = 0;
    double latitude;
    double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);

        authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        new ParkingPlaceRepository(authStateManager, configuration);
        userInfoRepository = new UserInfoRepository(authStateManager, configuration);
        paymentRepository = new PaymentRepository(authStateManager, configuration);
        gateAccessRepository = new GateAccessRepository(authStateManager, configuration);

        bindViews();
        setListeners();
        loadBookingDetails();
        // Both loads show the spinner; the user info load runs last and hides it, so booking is
        // allowed only once both have completed.
        loadCreditCardsAsync();
        loadUserInfoAsync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running task and discards queued ones, such as a pending load
        // or payment call.
        if (executor != null) executor.shutdownNow();
    }

    private void setListeners() {
        backButton.setOnClickListener(this::goBack);
        navigateButton.setOnClickListener(this::navigateToFacility);
        bookButton.setOnClickListener(this::openPaymentTypeDialog);
        paymentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any result code other than RESULT_OK, such as the user backing out of
                        // the web view, is ignored and the screen stays open.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            // Success needs an OperationSuccessful extra set to true; a missing
                            // reply intent or flag shows the failure toast instead.
                            if (data != null && data.getBooleanExtra("OperationSuccessful", false)) {
                                finishWithSuccess();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), getString(R.string.payment_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    private void bindViews() {
        facilityAddress = findViewById(R.id.textViewFacilityAddress);
        totalPriceValue = findViewById(R.id.textViewTotalPriceValue);
        facilityName = findViewById(R.id.textViewFacilityName);
        carPlateValue = findViewById(R.id.textViewCarPlateValue);
        validityFrom = findViewById(R.id.textViewValidityFrom);
        validityTo = findViewById(R.id.textViewValidityTo);
        navigateButton = findViewById(R.id.buttonNavigate);
        progressBar = findViewById(R.id.progressBar);
        bookButton = findViewById(R.id.imageViewBook);
        backButton = findViewById(R.id.textViewBack);
        descriptionText = findViewById(R.id.textViewDescription);
        descriptionLayout = findViewById(R.id.linearLayoutDescription);
    }

    private void loadBookingDetails() {
        Bundle extras = getIntent().getExtras();
        try {
            if (extras != null) {
                // Any exception from parsing these times reaches the catch below and closes the
                // screen.
                startTime = Helper.parseDate(extras.getString("startTime"));
                endTime = Helper.parseDate(extras.getString("endTime"));

                facilityName.setText(extras.getString("location"));
                facilityAddress.setText(extras.getString("address"));
                validityFrom.setText(Helper.formatDateTime(this, startTime));
                validityTo.setText(Helper.formatDateTime(this, endTime));
                totalPriceValue.setText(extras.getString("totalPrice"));
                accessGroupId = extras.getInt("accessGroupId");
                latitude = extras.getDouble("latitude");
                longitude = extras.getDouble("longitude");
                // A null or empty description hides the whole description box.
                String description = extras.getString("description");
                boolean containsDescription = description != null && !description.isEmpty();
                descriptionLayout.setVisibility(containsDescription ? View.VISIBLE : View.GONE);
                if(containsDescription) descriptionText.setText(description);
            }
            else {
                finish();
            }
        } catch (Exception ex) {
            finish();
        }
    }
    private void goBack(View view) { finish(); }
    private void navigateToFacility(View view) {
        // Builds a maps directions link to the facility's coordinates for any app that handles
        // ACTION_VIEW.
        String location = "http://maps.google.com/maps?daddr="+latitude+","+longitude;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        startActivity(intent);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void applyUserInfo(UserInfoModel user) {
        // A null user leaves the spinner showing, so the book button stays disabled.
        if(user != null) {
            progressBar.setVisibility(View.INVISIBLE);
            // The plate shown here is what onPaymentTypeSelected later reads off the screen into
            // the reservation request.
            carPlateValue.setText(user.getPrimaryCarPlate());
        }
    }

    private void onResponseDismissed(DialogInterface dialogInterface) {
        // Dismissing the response dialog ends the screen only after a successful payment; after a
        // failure the user stays and may try again.
        if(paymentSuccessful) finishWithSuccess();
    }

    private void loadUserInfoAsync() {
        progressBar.setVisibility(View.VISIBLE);
        // Queued after the card load, so it runs second on the single worker and its post is the
        // one that hides the spinner.
        executor.submit(this::loadUserInfo);
    }

    private void loadUserInfo() {
        // Runs on the worker thread; the result is posted to the UI thread before any view
        // changes.
        UserInfoModel accountInfo = userInfoRepository.getUserInfo();
        runOnUiThread(() -> showUserInfo(accountInfo));
    }

    private void showUserInfo(UserInfoModel accountInfo) {
        applyUserInfo(accountInfo);
    }

    private void loadCreditCardsAsync() {
        progressBar.setVisibility(View.VISIBLE);
        executor.submit(this::loadCreditCards);
    }

    private void loadCreditCards() {
        // Assigned on the worker thread and read on the UI thread after the post below.
        creditCards = paymentRepository.getCreditCards();
        runOnUiThread(this::showCreditCards);
    }

    private void showCreditCards() {
        onCreditCardsLoaded(creditCards);
    }

    private void onCreditCardsLoaded(List<UserCreditCardModel> creditCards) {
        // The spinner stays until the user info load, queued after this one, hides it.
    }

    private void openPaymentTypeDialog(View view) {
        // The visible spinner works as a busy flag, so taps are ignored while loads or a payment
        // are in flight, and also after a successful payment.
        if(paymentSuccessful || progressBar.getVisibility() == View.VISIBLE) return;

        // The dialog receives the displayed price text and the card list as loaded so far.
        PaymentTypeDialog dialog = new PaymentTypeDialog(BookingActivity.this, totalPriceValue.getText().toString(), creditCards);
        dialog.setOnFilterDialogCloseListener(type -> onPaymentTypeSelected(type));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onPaymentTypeSelected(PaymentType type) {
        // A cancelled choice leaves the screen unchanged.
        if(!type.isCanceled()) {
            // The plate is read from the screen, where the user info load put it.
            reservationRequest = new ReserveParkingSpaceModel(accessGroupId
                    , startTime
                    , endTime
                    , carPlateValue.getText().toString()
                    , type.getPaymentMethod()
                    , type.getCardId());

            // Shows the busy flag again so a second tap cannot submit twice; showPaymentResult
            // hides it.
            progressBar.setVisibility(View.VISIBLE);
            executor.submit(this::submitPayment);
        }
    }

    private void submitPayment() {
        // Runs on the worker and reads reservationRequest, which the UI thread assigned before
        // submitting this task.
        GenericResultModel result = gateAccessRepository.reserve(reservationRequest);
        runOnUiThread(() -> handlePaymentResult(result));
    }

    private void handlePaymentResult(GenericResultModel result) {
        // Drops a result that arrives after the screen has begun closing.
        if (isFinishing() || isDestroyed()) return;
        showPaymentResult(result);
    }

    private void showPaymentResult(GenericResultModel result) {
        // Hidden first for every outcome, including the web view path.
        progressBar.setVisibility(View.INVISIBLE);
        if(result == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.payment_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // A failed result with a redirect URL needs the payment to be completed in a web view
        if(!result.isSuccessful() && !Helper.isNullOrEmpty(result.redirectUrl)) {
            // The payment continues in WebViewActivity, and its reply arrives at the launcher
            // callback instead of the dialog below.
            openPaymentWebView(result.redirectUrl);
            return;
        }
        // Stored before the dialog opens so onResponseDismissed knows whether to finish.
        paymentSuccessful = result.isSuccessful();
        int resultStringId = result.isSuccessful() ? R.string.payment_successful : R.string.payment_failed;
        // A transaction id T1 gives the transaction label followed by ": T1"; an empty id leaves
        // this text empty.
        CharSequence transactionInfo = Helper.isNullOrEmpty(result.getTransactionId()) ? "" : getResources().getText(R.string.transaction) + ": " + result.getTransactionId();
        // On success the approval-code label is used, and on failure the server message. A
        // non-empty reply code R is appended as ": R".
        CharSequence paymentResponse = result.isSuccessful() ? getResources().getText(R.string.approval_code) : result.getMessage();
        paymentResponse = paymentResponse + (Helper.isNullOrEmpty(result.getReplyCode()) ? "" : ": " + result.getReplyCode());
        Dialog dialog = new PaymentResponseDialog(BookingActivity.this, getResources().getText(resultStringId).toString(), transactionInfo.toString(), paymentResponse.toString(), result.isSuccessful());
        dialog.setOnDismissListener(this::onResponseDismissed);
        dialog.show();
    }

    private void finishWithSuccess() {
        Toast.makeText(getApplicationContext(), getString(R.string.payment_successful), Toast.LENGTH_SHORT).show();
        Intent data = new Intent();
        data.putExtra("OperationSuccessful", true);
        // This is the same result contract the launcher callback accepts from the web view, so
        // callers see one success signal from either path.
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void openPaymentWebView(String url) {
        Intent intent = new Intent(BookingActivity.this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        // The reply comes back to the callback registered in setListeners.
        paymentLauncher.launch(intent);
    }
}
