/*
 * Runs the parking dashboard screen. It gets a DashboardViewModel through DashboardModelFactory
 * and observes its LiveData to switch between the scan, unpaid and paid layouts, fill in ticket
 * and price details, and raise dialogs for payment, support, app updates, service messages and
 * gate access. The scan button, pay button and support row lead through permission checks and
 * dialogs into the view model calls submitPlateNumber, checkOut and check. GPS fixes are copied
 * into the static Helper latitude and longitude fields. Two fields are shared between observers
 * and click handlers: `loading` blocks scan and pay while a request runs, and `freeParking`, set
 * by bindStatus, decides the checkout path and the result texts.
 */
package com.syvemex.common.ui.dashboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.dialog.OkDialog;
import com.syvemex.common.dialog.PaymentResponseDialog;
import com.syvemex.common.dialog.PaymentTypeDialog;
import com.syvemex.common.dialog.ToggleGate;
import com.syvemex.common.dialog.YesNoDialog;
import com.syvemex.common.model.ClientParkingSpaceAccess;
import com.syvemex.common.model.PaymentType;
import com.syvemex.common.server.model.GenericResultModel;
import com.syvemex.common.server.model.StatusModel;
import com.syvemex.common.server.model.SystemConfigurationModel;
import com.syvemex.common.server.model.UserCreditCardModel;
import com.syvemex.common.server.repository.ParkingSpaceAccessRepository;
import com.syvemex.common.ui.CreditCardsActivity;
import com.syvemex.common.ui.EventWrapper;
import com.syvemex.common.ui.GoogleScannerActivity;
import com.syvemex.common.ui.WebViewActivity;
import com.syvemex.common.util.Helper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DashboardFragment extends Fragment implements LocationListener {

    /**
     * Permission request codes that onRequestPermissionsResult matches in its switch. They are
     * final and set by constants, so they can serve as case labels.
     */
    private final int requestCodeLocation = 101;
    private final int requestCodeCamera = 102;

    private AuthStateManager authStateManager;
    /**
     * Registered in setupListeners and used by openWebView. A successful result from the web view
     * triggers a status re-check.
     */
    private ActivityResultLauncher<Intent> activityLauncher;
    private Configuration configuration;

    /**
     * Replaced on each VmData event in showPaymentPrompt and passed to PaymentTypeDialog. It stays
     * an empty list until the first event arrives.
     */
    List<UserCreditCardModel> cards = new ArrayList<>();

    DashboardViewModel viewModel;

    ProgressBar progressBar;
    ImageView scanButton, payButton;
    ImageView cardIconRight, cardIconLeft;
    ImageView statusIconA, statusIconB;
    RelativeLayout discountLayout;

    LinearLayout emptyStateLayout, activeStateLayout, parkedStateLayout;
    LinearLayout supportLayout, detailsLayout;

    TextView loadingText, ticketHintText;
    TextView locationText, addressText;
    TextView startTimeText, endTimeText;
    TextView priceText, basePriceText, discountText;
    TextView ticketNumberText;
    TextView statusText;

    /**
     * Starts from the Helper default and is overwritten when a non-null system configuration
     * arrives. Both dialPhone callers read it at click time, so they get the latest value.
     */
    String supportPhoneNumber = Helper.getSupportPhone();

    /**
     * Mirrors the view model's loading LiveData through setLoading. The pay and scan handlers
     * return early while it is true, so they cannot start a second request.
     */
    private boolean loading = false;
    /**
     * True only when the status total price equals exactly 0.00.
     */
    boolean freeParking = false;

    /**
     * Asks for checkout confirmation. Free parking checks out directly; otherwise the user picks a
     * payment type and card first.
     */
    private void showPaymentDialog(View v) {
        if(loading){
            return;
        }
        YesNoDialog dialog = new YesNoDialog(getActivity(), getString(R.string.o), getString(R.string.W1), getString(R.string.I0));

        dialog.setCloseListener(new YesNoDialog.OnFilterDialogClose() {
            @Override
            public void onResult(boolean checkoutPromptConfirmed) {
                if(checkoutPromptConfirmed)
                {
                    // pay
                    if (freeParking){
                        // Nothing is charged, so the checkout uses no payment type and a null card
                        // ID.
                        viewModel.checkOut(requireActivity(), PaymentType.noPaymentType, null);
                    }
                    else{
                        // Receives the already formatted price string, for example "150.00 RSD",
                        // so it shows the same text as the dashboard.
                        PaymentTypeDialog dialog = new PaymentTypeDialog(getContext(),priceText.getText().toString(), cards);
                        dialog.setOnPaymentTypeSelectedListener(paymentType -> {
                            // When an other-payment-type entry is picked, no checkout call is
                            // made.
                            if(!paymentType.isOtherPaymentType()) {
                                viewModel.checkOut(requireActivity(), paymentType.getPaymentType(), paymentType.getCardId());
                            }
                        });
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                }
            }
        });

        // This prompt cannot be dismissed by tapping outside it, unlike the payment type dialog
        // above.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Fed by the expired LiveData. A false value does nothing and a true value offers to dial the
     * support number.
     */
    private void showCallSupportDialog(Boolean show) {
        if (show) {
            YesNoDialog dialog = new YesNoDialog(getContext(), getString(R.string.g1), getString(R.string.y), getString(R.string.A));

            dialog.setCloseListener(new YesNoDialog.OnFilterDialogClose() {
                @Override
                public void onResult(boolean dialPhonePromptConfirmed) {
                    if(dialPhonePromptConfirmed){
                        dialPhone(supportPhoneNumber);
                    }
                }
            });

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void openCreditCards(boolean creditCardsPromptConfirmed) {
        if(creditCardsPromptConfirmed) {
            Intent intent = new Intent(getActivity(), CreditCardsActivity.class);
            // With CLEAR_TOP, an existing CreditCardsActivity in the task is brought forward and
            // the activities above it are cleared, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void handleAutoPaymentResult(boolean autoPaymentPromptConfirmed) {
        // Set before branching so the view model's started flag is already true however the user
        // answers. This keeps the condition in showPaymentPrompt from offering the auto-payment
        // prompt again.
        viewModel.started = true;
        if(autoPaymentPromptConfirmed) {
            Intent intent = new Intent(getActivity(), CreditCardsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            new OkDialog(requireActivity(), getString(R.string.j)).show();
        }
    }

    /**
     * getContentIfNotHandled marks the event as handled, so re-delivery to a new observer does not
     * show the prompt twice; peekContent then reads the same data. A negative credit takes
     * priority. For example, credit -50 shows the card prompt even when cards exist. Otherwise the
     * auto-payment prompt is shown only when the user has no cards, auto payment is on and the
     * view model's started flag is still false.
     */
    private void showPaymentPrompt(EventWrapper<DashboardViewModel.VmData> vmEvent) {
        if(vmEvent.getContentIfNotHandled()!=null){
            DashboardViewModel.VmData data = vmEvent.peekContent();

            //payment prompt
            cards = data.getCreditCards();
            YesNoDialog dialog = null;
            YesNoDialog.OnFilterDialogClose listener = null;

            if(data.getUserInfo() != null && data.getUserInfo().getCredit() < 0) {
                dialog = new YesNoDialog(getContext(), getString(R.string.G0), getString(R.string.u1), getString(R.string.A));
                listener = success -> openCreditCards(success);
            } else {
                if (cards.isEmpty() && data.getUserInfo() != null && data.getUserInfo().autoPayment && !viewModel.started) {
                    dialog = new YesNoDialog(getContext(), getString(R.string.N0), getString(R.string.f), getString(R.string.y0));
                    listener = res -> handleAutoPaymentResult(res);
                } else {
                    // Returning here ensures the code below only runs after a dialog and listener
                    // were assigned.
                    return;
                }
            }

            dialog.setCloseListener(listener);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void setLoading(Boolean isLoading) {
        // INVISIBLE keeps the bar's space in the layout, so hiding it does not shift the other
        // views.
        progressBar.setVisibility(isLoading ? View.VISIBLE:View.INVISIBLE);
        loading = isLoading;
    }

    /**
     * Copies a status into the views. A discount shows when the base and total prices differ: base
     * 200 and total 150 shows the promoDiscount text and "200.00 RSD" as the base price. A date
     * that fails to parse only prints the stack trace. If the start time fails, the end time is
     * not updated either.
     */
    private void bindStatus(StatusModel status) {
        locationText.setText(status.getLocation());
        addressText.setText(status.getAddress());
        freeParking = status.getTotalPrice() == 0.00;
        priceText.setText(formatPrice(status.totalPrice));

        double basePrice = status.basePrice;
        double totalPrice = status.totalPrice;

        if(basePrice != totalPrice)
        {
            discountText.setText(String.format(requireActivity().getString(R.string.h1), status.promoDiscount));
            discountText.setVisibility(View.VISIBLE);
            basePriceText.setText(formatPrice(status.basePrice));
            discountLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            discountText.setVisibility(View.GONE);
            discountLayout.setVisibility(View.GONE);
        }

        ticketNumberText.setText(status.getTicketNumber());
        try {
            startTimeText.setText(Helper.formatDateTimeString(getActivity(), status.getStartTime()));
            endTimeText.setText(Helper.formatDateTimeString(getActivity(), status.getEndTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result is ignored. A failed result that has a redirect URL opens the web view instead
     * of a dialog. Otherwise the title depends on success and freeParking. The body is the success
     * text or the server message, followed by ": " and the reply code. For example, a failure with
     * message "Declined" and reply code "05" gives "Declined: 05".
     */
    private void showPaymentResult(GenericResultModel result) {
        if (result == null) {
            return;
        }

        if(!result.isSuccessful() && !Helper.isNullOrEmpty(result.redirectUrl)) {
            openWebView(result.redirectUrl);
            return;
        }

        int successTextId = freeParking?R.string.F:R.string.U0;
        int failedTextId = freeParking?R.string.E:R.string.T0;

        int resultTextId = result.isSuccessful() ? successTextId : failedTextId;

        String title = getResources().getText(resultTextId).toString();
        // Left empty when there is no transaction ID; otherwise it reads as a label, then ": ",
        // then the ID.
        String contentPart1 = Helper.isNullOrEmpty(result.getTransactionId()) ? "" : "" + getResources().getText(R.string.N1) + ": " + result.getTransactionId();
        String contentPart2 = result.isSuccessful() ? getResources().getText(R.string.m).toString() : result.getMessage();
        String contentPart3 = Helper.isNullOrEmpty(result.getReplyCode()) ? "":": "+result.getReplyCode();

        String content = contentPart2+contentPart3;

        PaymentResponseDialog dialog = new PaymentResponseDialog(getActivity(), title, contentPart1, content, result.isSuccessful());
        dialog.show();
    }

    /**
     * Close listener for the gate dialog, whose result needs no handling here.
     */
    private static void ignoreResult(boolean ignored) {}

    private void showGateDialog(ClientParkingSpaceAccess access) {
        // Each access event builds a new repository from the current auth state and the configured
        // API URI and client ID. The access record and its reservation code are passed to the gate
        // dialog.
        ToggleGate dialog = new ToggleGate(getActivity(), access, true, access.getReservationCode(), new ParkingSpaceAccessRepository(authStateManager, configuration.getApiUri(), configuration.getClientId()));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCloseListener(DashboardFragment::ignoreResult);
        dialog.show();
    }

    /**
     * Check-in mode shows a loading text while the ticket is resolved; a QR code left by a deep
     * link is submitted once here.
     */
    private void showScanState(Boolean showScanState) {
        if (showScanState) {
            activeStateLayout.setVisibility(View.VISIBLE);
            parkedStateLayout.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.GONE);
            loadingText.setVisibility(View.VISIBLE);
            ticketHintText.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.GONE);

            // takePendingQrCode clears the stored code, so a check-in mode emitted again does not
            // submit the same code twice.
            String pendingQrCode = takePendingQrCode();
            if(!TextUtils.isEmpty(pendingQrCode)){
                viewModel.submitPlateNumber(requireActivity(), pendingQrCode);
            }
        }
    }

    /**
     * Fed by the unpaid LiveData. It shows the parked and empty layouts with the status text and
     * the left card icon. A false value changes nothing, so the other state observers set the
     * visibilities.
     */
    private void showEmptyState(Boolean showEmptyState) {
        if (showEmptyState) {
            activeStateLayout.setVisibility(View.GONE);
            parkedStateLayout.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
            ticketHintText.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            detailsLayout.setVisibility(View.VISIBLE);
            statusIconB.setVisibility(View.VISIBLE);
            statusIconA.setVisibility(View.GONE);
            cardIconRight.setVisibility(View.GONE);
            cardIconLeft.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Fed by the paid LiveData. It shows the active and empty layouts with the ticket hint and the
     * right card icon, and hides the status text.
     */
    private void showActiveState(Boolean showActiveState) {
        if (showActiveState) {
            activeStateLayout.setVisibility(View.VISIBLE);
            parkedStateLayout.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
            ticketHintText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.VISIBLE);
            statusIconB.setVisibility(View.VISIBLE);
            statusIconA.setVisibility(View.GONE);
            cardIconRight.setVisibility(View.VISIBLE);
            cardIconLeft.setVisibility(View.GONE);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Both singletons must exist before the factory below is built, because it passes them to
        // the view model.
        authStateManager = AuthStateManager.getInstance(requireActivity());
        configuration = Configuration.getInstance(requireActivity());

        // The view model is scoped to this fragment, so it survives configuration changes. Its
        // constructor arguments come through the factory, including the device ID from Helper.
        viewModel = ViewModelProviders.of(this, new DashboardModelFactory(authStateManager, configuration, Helper.getUniqueId(getActivity()))).get(DashboardViewModel.class);

        View result = inflater.inflate(R.layout.G, container, false);

        // Views are bound before the observers are registered, because LiveData that already holds
        // a value delivers it once the view lifecycle starts, and those callbacks write to the
        // views.
        bindViews(result);
        bindViewModel();
        setupListeners();
        requestLocation();

        return result;
    }

    @Override
    public void onDestroyView() {
        // Stops the location callbacks registered in requestLocation or onRequestPermissionsResult
        // once the view is gone.
        super.onDestroyView();
        ((LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    /**
     * Tries the GPS fix first and falls back to the network fix. If both are null, the Helper
     * coordinates are left unchanged. A missing permission is swallowed.
     */
    private void updateLastKnownLocation(LocationManager loc) {
        try {
            Location lastKnownLocation = loc.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation == null) {
                lastKnownLocation = loc.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (lastKnownLocation != null) {
                storeLocation(lastKnownLocation);
            }
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Both coarse and fine permissions are required; if either is missing, both are requested and
     * the flow continues in onRequestPermissionsResult. When granted, only the GPS provider is
     * subscribed, with a 1 ms minimum interval and a 1 m minimum distance, and the last known fix
     * is stored right away. It also runs again from onProviderEnabled.
     */
    private void requestLocation() {
        boolean havePermissions = (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!havePermissions) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, requestCodeLocation);
        } else {
            try {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
                }
                updateLastKnownLocation(locationManager);
            } catch (SecurityException ignored) {
            }
        }
    }

    private void bindViewModel() {
        // Every observer is tied to the view lifecycle, so it is removed in onDestroyView and
        // re-added for a new view without piling up duplicates.
        viewModel.getLoading().observe(getViewLifecycleOwner(), loading -> setLoading(loading));
        viewModel.getStatus().observe(getViewLifecycleOwner(), status -> bindStatus(status));
        viewModel.getCheckOutResult().observe(getViewLifecycleOwner(), result -> showPaymentResult(result));
        viewModel.getParkingSpaceAccess().observe(getViewLifecycleOwner(), access -> showGateDialog(access));
        viewModel.getCheckInMode().observe(getViewLifecycleOwner(), checkInMode -> showScanState(checkInMode));
        viewModel.getUnpaid().observe(getViewLifecycleOwner(), showUnpaid -> showEmptyState(showUnpaid));
        viewModel.getPaid().observe(getViewLifecycleOwner(), showPaid -> showActiveState(showPaid));
        viewModel.getExpired().observe(getViewLifecycleOwner(), showCallSupport -> showCallSupportDialog(showCallSupport));

        viewModel.getMessageResId().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer resId) {
                // Skipping null avoids passing a null resource ID to getText.
                if(resId == null) {
                    return;
                }
                Toast.makeText(requireActivity().getApplicationContext(), getResources().getText(resId), Toast.LENGTH_SHORT).show();
            }
        });

        viewModel.getErrorMessage().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String internalErrorMessage) {
                Toast.makeText(requireActivity().getApplicationContext(), internalErrorMessage, Toast.LENGTH_SHORT).show();
            }
        });

        // A null configuration is ignored. Otherwise the support number is updated first, then the
        // minimum version check and the service message are run.
        viewModel.getSystemConfiguration().observe(getViewLifecycleOwner(), new Observer<SystemConfigurationModel>() {
            @Override
            public void onChanged(SystemConfigurationModel systemConfiguration) {
                if(systemConfiguration == null){
                    return;
                }
                supportPhoneNumber = systemConfiguration.getSupportPhoneNumber();
                checkAppVersion(systemConfiguration);
                showServiceMessage(systemConfiguration);
            }
        });

        viewModel.getVmDataEvent().observe(getViewLifecycleOwner(), vmEvent -> showPaymentPrompt(vmEvent));
    }

    /**
     * Looks up every view used by this fragment. It must run before bindViewModel and
     * setupListeners, which use these fields.
     */
    private void bindViews(View v) {
        emptyStateLayout = v.findViewById(R.id.X0);
        activeStateLayout = v.findViewById(R.id.U0);
        parkedStateLayout = v.findViewById(R.id.T0);
        supportLayout = v.findViewById(R.id.R0);
        detailsLayout = v.findViewById(R.id.W0);
        loadingText = v.findViewById(R.id.Q2);
        ticketHintText = v.findViewById(R.id.R2);
        locationText = v.findViewById(R.id.T2);
        addressText = v.findViewById(R.id.S2);
        startTimeText = v.findViewById(R.id.w3);
        endTimeText = v.findViewById(R.id.x3);
        priceText = v.findViewById(R.id.Y1);
        discountText = v.findViewById(R.id.l0);
        basePriceText = v.findViewById(R.id.K1);
        statusText = v.findViewById(R.id.g3);
        ticketNumberText = v.findViewById(R.id.i3);
        progressBar = v.findViewById(R.id.c2);
        statusIconA = v.findViewById(R.id.E0);
        statusIconB = v.findViewById(R.id.F0);
        cardIconRight = v.findViewById(R.id.J0);
        cardIconLeft = v.findViewById(R.id.K0);
        scanButton = v.findViewById(R.id.L);
        payButton = v.findViewById(R.id.K);
        discountLayout = v.findViewById(R.id.J1);

        // All state layouts start hidden until one of the check-in mode, unpaid or paid observers
        // shows its set.
        loadingText.setVisibility(View.GONE);
        ticketHintText.setVisibility(View.GONE);
        activeStateLayout.setVisibility(View.GONE);
        parkedStateLayout.setVisibility(View.GONE);
        emptyStateLayout.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.GONE);
    }

    /**
     * If the camera permission is already granted, the scanner opens at once. Otherwise the
     * request is answered in onRequestPermissionsResult under requestCodeCamera.
     */
    private void requestCameraPermission() {
        boolean hasCamPermission = (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (!hasCamPermission) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCodeCamera);
        } else {
            launchScanner();
        }
    }


    /**
     * Writes into static Helper fields that are shared across the process, not into this fragment.
     */
    private void storeLocation(Location location) {
        Helper.latitude = location.getLatitude();
        Helper.longitude = location.getLongitude();
    }

    private void setupListeners() {
        scanButton.setOnClickListener(v -> onScanClicked(v));
        payButton.setOnClickListener(v -> showPaymentDialog(v));
        supportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPhone(supportPhoneNumber);
            }
        });

        // The callback reacts only to RESULT_OK with a non-null intent and the OperationSuccessful
        // extra set to true. A missing extra counts as false. In that case it toasts and re-checks
        // the status so the dashboard reflects the payment.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            Boolean resultData = intent.getBooleanExtra("OperationSuccessful", false);
                            if (resultData) {
                                Toast.makeText(requireActivity().getApplicationContext(), getString(R.string.U0), Toast.LENGTH_SHORT).show();
                                viewModel.check(requireActivity());
                            }
                        }
                    }
                }
            });
    }


    private void checkAppVersion(SystemConfigurationModel systemConfiguration) {
        if (!Helper.isVersionUpToDate(systemConfiguration.getMinAndroidVersion(), getContext())) {
            YesNoDialog dialog = new YesNoDialog(getContext(), getString(R.string.Q1), getString(R.string.P0), getString(R.string.A));

            dialog.setCloseListener(new YesNoDialog.OnFilterDialogClose() {
                @Override
                public void onResult(boolean appUpdatePromptConfirmed) {
                    if(appUpdatePromptConfirmed){
                        String packageName = getActivity().getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * If the default locale's language code contains "sr", the Sr message is used; otherwise the
     * En message is used. A null or empty message, or one equal to Helper.shownServiceMessage,
     * shows nothing.
     */
    private void showServiceMessage(SystemConfigurationModel systemConfiguration) {
        String message;
        if(Locale.getDefault().getLanguage().contains("sr"))
        {
            message = systemConfiguration.getServiceMessageSr();
        }
        else
        {
            message = systemConfiguration.getServiceMessageEn();
        }

        if(message == null)
        {
            return;
        }

        if (!message.isEmpty() & !message.equals(Helper.shownServiceMessage))
        {
            YesNoDialog serviceMessage = new YesNoDialog(getContext(), message);
            YesNoDialog.OnFilterDialogClose listener = new YesNoDialog.OnFilterDialogClose() {
                @Override
                public void onResult(boolean result) {
                    // remember the shown message so it is not shown again
                    Helper.shownServiceMessage = message;
                }
            };
            serviceMessage.setCloseListener(listener);
            serviceMessage.setCanceledOnTouchOutside(false);
            serviceMessage.show();
        }
    }

    private void launchScanner() {
        // Request code 1 is matched in onActivityResult, which submits the scanned code.
        startActivityForResult(new Intent(getActivity(), GoogleScannerActivity.class), 1);
    }

    /**
     * The URL travels in the "url" extra. Launching through activityLauncher routes the outcome to
     * the callback set in setupListeners.
     */
    private void openWebView(String url) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        Bundle b = new Bundle();
        b.putString("url", url);
        intent.putExtras(b);
        activityLauncher.launch(intent);
    }

    /**
     * Only the first grant result is checked. For location that is the coarse permission, because
     * of the order in the request array. If fine location is then missing, the GPS subscription
     * throws a SecurityException, which is caught here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case requestCodeLocation:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
                        }
                        updateLastKnownLocation(locationManager);
                    } catch (SecurityException ignored) {
                    }
                } else {
                    Toast.makeText(requireActivity().getApplicationContext(), "Permission required", Toast.LENGTH_SHORT).show();
                }
                break;
            case requestCodeCamera:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchScanner();
                } else {
                    Toast.makeText(requireActivity().getApplicationContext(), "Permission required", Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK, data is read without a null check.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The scanned QR code is submitted through the same view model call as a deep-linked
            // code.
            String plate = data.getStringExtra("QRCode");
            viewModel.submitPlateNumber(requireActivity(), plate);
        }
    }

    /**
     * The key listener returns true for every key, including back, and tapping outside does not
     * cancel the dialog. The flags open the location settings in a separate task that is not kept
     * in history. If no settings screen exists, nothing happens.
     */
    private void showGpsDisabledDialog(Activity activity) {
        String message = "Your GPS seems to be disabled. Please enable GPS to continue using Parkwise.";
        String positiveTag = "Enable\nGPS";
        String negativeTag = "Cancel";

        YesNoDialog dialog = new YesNoDialog(activity, message, positiveTag, negativeTag);
        dialog.setCloseListener(new YesNoDialog.OnFilterDialogClose() {
            @Override
            public void onResult(boolean enableGpsPromptConfirmed)
            {
                if(enableGpsPromptConfirmed){
                    Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    gpsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                    try {
                        startActivity(gpsIntent);
                    } catch (ActivityNotFoundException ignored) { }
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        storeLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Re-subscribes and refreshes the last known fix when a provider comes back.
        requestLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {
        showGpsDisabledDialog(getActivity());
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. Any
     * failure to start it shows a dialog that contains the number instead.
     */
    final void dialPhone(String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        } catch (Exception e) {
            new YesNoDialog(getActivity(), getString(R.string.B1) + ": " + number).show();
        }
    }

    @SuppressLint("DefaultLocale")
    private String formatPrice(Double price){
        return String.format("%.2f", price) + " RSD";
    }

    private void onScanClicked(View view) {
        // Ignores taps while a request is loading; otherwise the camera permission is checked
        // before scanning.
        if(loading){
            return;
        }
        requestCameraPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the session status every time the screen resumes, for example after returning
        // from the scanner, the card list or settings.
        viewModel.check(requireActivity());
    }

    /**
     * Reads the code stored under "QR_CODE" in the "DEEP_LINKING" preferences and blanks it, so it
     * is consumed once. apply() updates memory at once and writes to disk in the background. A
     * null or empty value returns "" without writing, and any exception also returns "".
     */
    private String takePendingQrCode(){
        String data = "";
        try {
            SharedPreferences sharedPref = getContext().getSharedPreferences("DEEP_LINKING", Context.MODE_PRIVATE);
            data = sharedPref.getString("QR_CODE", "");
            if(data == null || data.isEmpty()){
                return "";
            }

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("QR_CODE", "");
            editor.apply();
        } catch(Exception e){
            data = "";
        }
        return data;
    }
}
