/*
 * Builds a payment-method chooser. The layout is bound once in onCreate, and every radio change
 * then runs updateSectionVisibility to show the card list, the no-card notice, the terms row and
 * the OK button for the current choice. OK and Cancel each report one PaymentType to the listener
 * and dismiss. The only path that keeps the dialog open is choosing a card without ticking the
 * terms box. The card list and price come from the constructor and are not reloaded.
 */
package com.syvemex.common.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvemex.common.R;
import com.syvemex.common.model.PaymentType;
import com.syvemex.common.server.model.UserCreditCardModel;

import java.util.List;

/**
 * Lets the user pick between paying by stored credit card and by prepaid credit, then reports the
 * choice through OnPaymentTypeSelectedListener and dismisses.
 */
public class PaymentTypeDialog extends PaymentDialogBase {

    /**
     * Must be set through setOnPaymentTypeSelectedListener before any button is pressed; every
     * close path calls it without a null check.
     */
    OnPaymentTypeSelectedListener listener;

    List<UserCreditCardModel> creditCards;
    String price = "";
    /**
     * When true, bindViews preselects the card option and hides both radios; it is read only
     * there, so it has to be set before onCreate.
     */
    boolean creditCardOnly = false;

    TextView priceText;
    RadioButton creditCardRadio;
    RadioButton prepaidCreditRadio;
    Spinner creditCardSpinner;
    LinearLayout creditCardSection;
    LinearLayout noCreditCardSection;
    LinearLayout agreeWithTermsSection;
    Button okButton;

    public PaymentTypeDialog(Context context, String price, List<UserCreditCardModel> creditCards) {
        super(context);
        this.creditCards = creditCards;
        this.price = price;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = this.getWindow();
        if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent);

        setContentView(R.layout.dialog_payment_type);

        bindViews();
        setupListeners();
    }

    private void bindViews() {
        // Binds the shared terms checkbox and text from the base class before they are used in
        // confirmPayment; the terms and consent texts open their pages.
        initTermsLink();
        initConsentLink();

        priceText = findViewById(R.id.textViewPrice);
        creditCardRadio = findViewById(R.id.rbCreditCard);
        prepaidCreditRadio = findViewById(R.id.rbPrepaidCredit);
        creditCardSpinner = findViewById(R.id.spinnerCreditCards);

        creditCardSection = findViewById(R.id.creditCardSection);
        noCreditCardSection = findViewById(R.id.noCreditCardSection);
        LinearLayout buttonsSection = findViewById(R.id.buttonsSection);
        agreeWithTermsSection = findViewById(R.id.layoutAgreeWithTerms);

        okButton = findViewById(R.id.btnOK);

        priceText.setText(price);

        // ArrayAdapter labels each row with the item's toString, so UserCreditCardModel's toString
        // is what the user sees.
        final ArrayAdapter<UserCreditCardModel> creditCardAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, creditCards);
        creditCardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        creditCardSpinner.setAdapter(creditCardAdapter);

        if (creditCardOnly) {
            creditCardRadio.setChecked(true);
            // INVISIBLE rather than GONE keeps the radios' space, so the rest of the layout does
            // not shift.
            creditCardRadio.setVisibility(View.INVISIBLE);
            prepaidCreditRadio.setVisibility(View.INVISIBLE);
        }

        // Runs once here so the sections match the radio state the layout starts with, before any
        // change event fires.
        updateSectionVisibility();
    }

    private void setupListeners() {
        // These handlers rely on the views bound in bindViews, which onCreate runs first.
        findViewById(R.id.btnCancel).setOnClickListener(this::cancelPayment);
        ((RadioGroup) findViewById(R.id.paymentMethodGroup)).setOnCheckedChangeListener(this::onPaymentMethodChanged);
        okButton.setOnClickListener(this::confirmPayment);
    }

    private void cancelPayment(View view) {
        // Cancel sends -1 with no card id, the same value confirmPayment sends when neither radio
        // is checked, so the listener cannot tell these two apart.
        PaymentType paymentType = new PaymentType(-1, null);
        listener.onPaymentTypeSelected(paymentType);
        dismiss();
    }

    private void onPaymentMethodChanged(RadioGroup group, int checkedId) {
        updateSectionVisibility();
    }

    private void confirmPayment(View view) {
        // Prepaid credit is accepted without looking at the terms box; only the card branch below
        // checks it.
        if (prepaidCreditRadio.isChecked()) {
            PaymentType paymentType = new PaymentType(PaymentType.noPaymentType, null);
            listener.onPaymentTypeSelected(paymentType);
        } else if (creditCardRadio.isChecked()) {
            if (!termsCheckBox.isChecked()) {
                // Returns before dismiss, so the dialog stays open with the terms text recoloured
                // until the box is ticked and OK is pressed again.
                termsText.setTextColor(Color.parseColor("#D21404"));    // highlight as warning
                return;
            }

            UserCreditCardModel selectedCard = (UserCreditCardModel) creditCardSpinner.getSelectedItem();
            // With an empty card list the spinner has no selection, so the listener gets
            // defaultPaymentType with a null card id. For example, zero stored cards with the card
            // radio checked still reach this line once the terms box is ticked.
            PaymentType paymentType = new PaymentType(PaymentType.defaultPaymentType, selectedCard != null ? selectedCard.getId() : null);
            listener.onPaymentTypeSelected(paymentType);
        } else {
            PaymentType paymentType = new PaymentType(-1, null);
            listener.onPaymentTypeSelected(paymentType);
        }

        dismiss();
    }

    private void updateSectionVisibility() {
        if (creditCardRadio.isChecked()) {

            // A null list and an empty list both take the no-card branch, which still shows OK and
            // the terms row.
            if (creditCards != null && creditCards.size() > 0) {
                creditCardSection.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.VISIBLE);
                agreeWithTermsSection.setVisibility(View.VISIBLE);
                noCreditCardSection.setVisibility(View.GONE);
            } else {
                creditCardSection.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                agreeWithTermsSection.setVisibility(View.VISIBLE);
                noCreditCardSection.setVisibility(View.VISIBLE);
            }

        } else if (prepaidCreditRadio.isChecked()) {
            creditCardSection.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            agreeWithTermsSection.setVisibility(View.VISIBLE);
            noCreditCardSection.setVisibility(View.GONE);
        } else {
            creditCardSection.setVisibility(View.GONE);
            // With neither option checked nothing can be confirmed, because OK and the terms row
            // are hidden.
            okButton.setVisibility(View.GONE);
            agreeWithTermsSection.setVisibility(View.GONE);
            noCreditCardSection.setVisibility(View.GONE);
        }
    }

    public void setOnPaymentTypeSelectedListener(OnPaymentTypeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Called once by Cancel and once by an OK that gets past the terms check; the terms-warning
     * return calls nothing.
     */
    public interface OnPaymentTypeSelectedListener {
        void onPaymentTypeSelected(PaymentType paymentType);
    }
}
