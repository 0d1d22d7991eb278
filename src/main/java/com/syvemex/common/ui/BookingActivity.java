/*
 * Shows a reservation quote passed in the intent extras and lets the user book it, paying with a
 * stored card or on a web page when it has a price. onCreate binds views, registers the
 * web-payment launcher and fills the fields, then loads the user's credit cards and primary car
 * plate on a single-thread executor. The payment button opens a confirmation dialog for free
 * offers or a payment-type dialog otherwise. Either path sends a ReserveParkingSpaceModel through
 * reserveParkingSpace and hands the reply to showPaymentResponse. A reply with a redirect link
 * continues in WebViewActivity, and a completed booking finishes with RESULT_OK and the
 * OperationSuccessful extra.
 */
package com.syvemex.common.ui;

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
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.dialog.PaymentResponseDialog;
import com.syvemex.common.dialog.PaymentTypeDialog;
import com.syvemex.common.dialog.PositiveNegativeDialog;
import com.syvemex.common.model.PaymentType;
import com.syvemex.common.server.model.GenericResultModel;
import com.syvemex.common.server.model.ReserveParkingSpaceModel;
import com.syvemex.common.server.model.UserCreditCardModel;
import com.syvemex.common.server.model.UserInfoModel;
import com.syvemex.common.server.repository.GateAccessRepository;
import com.syvemex.common.server.repository.ParkingPlaceRepository;
import com.syvemex.common.server.repository.PaymentRepository;
import com.syvemex.common.server.repository.UserInfoRepository;
import com.syvemex.common.util.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookingActivity extends AppCompatActivity {

    AuthStateManager authStateManager;
    ParkingPlaceRepository parkingPlaceRepository;
    UserInfoRepository userInfoRepository;
    PaymentRepository paymentRepository;
    GateAccessRepository gateAccessRepository;

    ExecutorService executor;

    ProgressBar progressBar;
    TextView addressView, totalPriceView, locationView, carPlateView,
            startTimeView, endTimeView, closeView, descriptionView;

    LinearLayout descriptionLayout, priceLayout;

    ImageView paymentButton;
    Button mapButton;

    /**
     * Destination coordinates from the extras, used by the map button.
     */
    double latitude, longitude;
    int accessGroupId = 0;

    /**
     * paymentCompleted becomes true only on a successful reserve reply. Once it is set, taps on
     * the payment button are ignored and dismissing the result dialog closes the screen.
     */
    Boolean paymentLoaded = false, paymentCompleted = false;
    Boolean isFree = false;
    /**
     * Replaced on the executor thread by loadCreditCards; the payment-type dialog takes whatever
     * list the field holds when it opens.
     */
    List<UserCreditCardModel> creditCards = new ArrayList<>();
    /**
     * The last booking request sent; it is built on the UI thread and read by the background
     * submit.
     */
    ReserveParkingSpaceModel reservation;
    boolean showTime = true;
    /**
     * Parsed from ISO strings in the extras; together they set the period of the booking request.
     */
    Date startDate, endDate;
    /**
     * Must be registered during onCreate, because the activity result API requires registration
     * before the activity starts.
     */
    ActivityResultLauncher<Intent> webLauncher;

    /**
     * Runs on the executor thread and posts to the UI thread, which clears the progress bar and
     * sets paymentLoaded.
     */
    private void loadCreditCards() {
        creditCards = paymentRepository.getCreditCards(this);
        runOnUiThread(this::onCreditCardsLoaded);
    }

    private void onCreditCardsLoaded() {
        onCreditCardsReady(creditCards);
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void openMapForLocation(View view) {
        String geoUri = "http://maps.google.com/maps?daddr=" + latitude + "," + longitude;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(geoUri));
        startActivity(intent);
    }

    private void onPaymentResult(GenericResultModel result) {
        showPaymentResponse(result);
    }

    private void submitPayment() {
        GenericResultModel result = gateAccessRepository.reserveParkingSpace(this, reservation);
        runOnUiThread(() -> onPaymentResult(result));
    }

    /**
     * Only payment types that are not "other" are booked here; choosing another type does nothing
     * on this screen. The plate sent is whatever the plate field shows at this moment.
     */
    private void onPaymentTypeSelected(PaymentType paymentType) {
        if (!paymentType.isOtherPaymentType()) {
            reservation = new ReserveParkingSpaceModel(accessGroupId,
                    startDate, endDate,
                    carPlateView.getText().toString(), paymentType.getPaymentType(), paymentType.getCardId());
            progressBar.setVisibility(View.VISIBLE);
            executor.submit(this::submitPayment);
        }
    }

    private void showPaymentOptions(View view) {
        // The visible progress bar works as a busy flag. Taps are ignored during the initial
        // loads, while a request runs, and after payment has completed.
        if (paymentCompleted || progressBar.getVisibility() == View.VISIBLE) return;
        Dialog paymentDialog;
        // Free offers need only a confirmation and are booked with no payment type and no card.
        if (isFree) {
            paymentDialog = new PositiveNegativeDialog(this,
                    getString(R.string.L), getString(R.string.j0),
                    getString(R.string.t), getString(R.string.A));
            ((PositiveNegativeDialog) paymentDialog).setResultListener(new PositiveNegativeDialog.DialogResultListener() {
                @Override
                public void onPositive() {
                    reservation = new ReserveParkingSpaceModel(accessGroupId,
                            startDate, endDate,
                            carPlateView.getText().toString(), PaymentType.noPaymentType, null);
                    progressBar.setVisibility(View.VISIBLE);
                    executor.submit(this::submitReservation);
                }

                @Override
                public void onNegative() {
                }

                private void submitReservation(){
                    GenericResultModel result = gateAccessRepository.reserveParkingSpace(
                            BookingActivity.this, reservation);
                    runOnUiThread(() -> showPaymentResult(result));
                }

                private void showPaymentResult(GenericResultModel result){
                    showPaymentResponse(result);
                }
            });
        } else {
            paymentDialog = new PaymentTypeDialog(this,
                    totalPriceView.getText().toString(), creditCards);
            ((PaymentTypeDialog) paymentDialog).setOnPaymentTypeSelectedListener(this::onPaymentTypeSelected);
        }
        // Touching outside closes either dialog without booking.
        paymentDialog.setCanceledOnTouchOutside(true);
        paymentDialog.show();
    }

    private void onUserInfoLoaded(UserInfoModel result) {
        fillPrimaryCarPlate(result);
    }

    private void loadUserInfo() {
        UserInfoModel result = userInfoRepository.getUserInfo(
                this);
        runOnUiThread(() -> onUserInfoLoaded(result));
    }

    /**
     * Closes with success only after a completed payment; after a failure the screen stays open so
     * the user can try again.
     */
    private void onPaymentResultDismissed(DialogInterface dialog) {
        if (paymentCompleted) {
            finishWithSuccess();
        }
    }

    /**
     * Any missing or unparseable value ends in finish. The keys match those AccessGrantActivity
     * sends, and description is optional.
     */
    private void loadIntentData() {
        Bundle extras = getIntent().getExtras();
        try {
            if (extras != null) {
                startDate = Helper.parseIsoDateTime(extras.getString("startTime"));
                endDate = Helper.parseIsoDateTime(extras.getString("endTime"));
                locationView.setText(extras.getString("location"));
                addressView.setText(extras.getString("address"));
                totalPriceView.setText(extras.getString("totalPrice"));
                isFree = extras.getBoolean("isFree");
                accessGroupId = extras.getInt("accessGroupId");
                latitude = extras.getDouble("latitude");
                longitude = extras.getDouble("longitude");
                // A missing showTime reads as false, giving date-only fields.
                showTime = extras.getBoolean("showTime");
                priceLayout.setVisibility(isFree ? View.GONE : View.VISIBLE);
                if (showTime){
                    startTimeView.setText(Helper.formatDateTime(this,startDate));
                    endTimeView.setText(Helper.formatDateTime(this,endDate));
                } else {
                    startTimeView.setText(Helper.formatDate(this,startDate));
                    endTimeView.setText(Helper.formatDate(this,endDate));
                }
                String description = extras.getString("description");
                boolean hasDescription = description != null && !description.isEmpty();
                descriptionLayout.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
                if (hasDescription){
                    descriptionView.setText(description);
                }
            } else finish();
        } catch (Exception e) {
            finish();
        }
    }

    private void startLoadingCreditCards() {
        progressBar.setVisibility(View.VISIBLE);
        executor.submit(this::loadCreditCards);
    }

    private void bindListeners() {
        closeView.setOnClickListener(this::onCloseClick);
        mapButton.setOnClickListener(this::openMapForLocation);
        paymentButton.setOnClickListener(this::showPaymentOptions);
        webLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {

                        // Only an OK result is checked, so a cancelled web page leaves the screen
                        // as it was. An OK result without a true OperationSuccessful extra shows a
                        // failure toast.
                        if (result.getResultCode() == Activity.RESULT_OK){

                            Intent intent = result.getData();
                            if (intent == null || !intent.getBooleanExtra("OperationSuccessful", false)){
                                Toast.makeText(getApplicationContext(), getString(R.string.T0), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                finishWithSuccess();
                            }
                        }
                    }
                });
    }

    private void bindViews() {
        addressView = findViewById(R.id.S2);
        totalPriceView = findViewById(R.id.r3);
        locationView = findViewById(R.id.T2);
        carPlateView = findViewById(R.id.J2);
        startTimeView = findViewById(R.id.w3);
        endTimeView = findViewById(R.id.x3);
        mapButton = findViewById(R.id.I);
        progressBar = findViewById(R.id.c2);
        paymentButton = findViewById(R.id.D0);
        closeView = findViewById(R.id.I2);
        descriptionView = findViewById(R.id.N2);
        descriptionLayout = findViewById(R.id.c1);
        priceLayout = findViewById(R.id.X1);

    }

    private void startLoadingUserInfo() {
        progressBar.setVisibility(View.VISIBLE);
        executor.submit(this::loadUserInfo);
    }

    /**
     * Sets the same OperationSuccessful extra that this screen expects back from the web page, so
     * a caller can check it the same way.
     */
    private void finishWithSuccess(){
        Toast.makeText(getApplicationContext(), getString(R.string.U0),
                Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.putExtra("OperationSuccessful",true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    final void showPaymentResponse(GenericResultModel result) {
        // A result that arrives after the screen was closed has nothing left to show on.
        if (isFinishing() || isDestroyed()) return;
        progressBar.setVisibility(View.INVISIBLE);
        if (result == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.v), Toast.LENGTH_SHORT).show();
            return;
        }

        // There are three outcomes. Success completes the payment. Failure without a redirect link
        // shows the failure dialog. Failure with a link sends the user to the web page and shows
        // no dialog. For example, an unsuccessful reply with a non-empty redirectUrl opens
        // WebViewActivity, and the launcher callback decides the rest.
        if (result.isSuccessful() || Helper.isNullOrEmpty(result.redirectUrl)){
            paymentCompleted = result.isSuccessful();
        } else {
            // the payment continues on a web page
            openWebPayment(result.redirectUrl);
            return;
        }
        @StringRes int title = result.isSuccessful() ? R.string.w : R.string.v;
        // For example, a transaction id of T1 gives a subtitle made of the label, a colon and T1;
        // an empty id leaves the subtitle blank.
        String subtitle = Helper.isNullOrEmpty(result.getTransactionId()) ? "" :
                getResources().getText(R.string.N1).toString() + ": " + result.getTransactionId();
        String message = result.isSuccessful() ?
                getResources().getText(R.string.m).toString() : result.getMessage();
        // A reply code is appended after a colon, either to the success text or to the server
        // message.
        message += !Helper.isNullOrEmpty(result.getReplyCode()) ? ": " + result.getReplyCode() : "";

        PaymentResponseDialog dialog = new PaymentResponseDialog(this,
                getResources().getText(title).toString(),
                subtitle, message, result.isSuccessful());
        dialog.setOnDismissListener(this::onPaymentResultDismissed);
        dialog.show();

    }

    /**
     * The list argument is already stored in creditCards, so only the loading state changes here.
     */
    private void onCreditCardsReady(List<UserCreditCardModel> cards) {
        progressBar.setVisibility(View.INVISIBLE);
        paymentLoaded = true;
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void fillPrimaryCarPlate(UserInfoModel result) {
        // A null reply leaves the plate field empty and the progress bar as it is.
        if (result != null) {
            progressBar.setVisibility(View.INVISIBLE);
            carPlateView.setText(result.getPrimaryCarPlate());
        }
    }

    private void openWebPayment(String url){
        Intent intent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        webLauncher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c);
        authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        parkingPlaceRepository = new ParkingPlaceRepository(
                authStateManager, configuration.getApiUri(), configuration.getClientId());
        userInfoRepository = new UserInfoRepository(
                authStateManager, configuration.getApiUri(), configuration.getClientId());
        paymentRepository = new PaymentRepository(
                authStateManager, configuration.getApiUri(), configuration.getClientId());
        gateAccessRepository = new GateAccessRepository(
                authStateManager, configuration.getApiUri(), configuration.getClientId());
        bindViews();
        bindListeners();
        loadIntentData();
        // Both loads go to the same single thread, so the user info request starts only after the
        // credit cards have loaded.
        startLoadingCreditCards();
        startLoadingUserInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts a running request and drops queued ones; showPaymentResponse also ignores
        // replies that arrive after finish.
        if (executor != null) executor.shutdownNow();
    }
}
