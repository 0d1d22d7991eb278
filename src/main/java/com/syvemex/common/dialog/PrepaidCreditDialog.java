/*
 * Lets the user pick a top-up amount and one of their saved cards, then hands a
 * PrepaidCreditRequest to the close listener and closes. With a positive default amount, the
 * spinner offers only that amount. Otherwise it offers four fixed amounts, and on confirm their
 * labels are mapped back to numbers. The terms and consent links, and the termsCheckBox and
 * termsText that gate confirmation, come from PaymentDialogBase. setCloseListener must be called
 * before either button is used.
 */
package com.syvemex.common.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.syvemex.common.R;
import com.syvemex.common.server.model.PrepaidCreditRequest;
import com.syvemex.common.server.model.UserCreditCardModel;

import java.util.ArrayList;
import java.util.List;

public class PrepaidCreditDialog extends PaymentDialogBase {

    /**
     * Used when the selected label matches none of the fixed options. A value above zero also
     * replaces the fixed options with one formatted entry.
     */
    private double defaultAmount;

    public interface OnFilterDialogClose {
        void onCreditRequested(PrepaidCreditRequest request);
    }

    private Spinner cardSpinner;
    private Spinner amountSpinner;

    private OnFilterDialogClose closeListener;

    private List<String> amountOptions = new ArrayList<>();

    private List<UserCreditCardModel> cards;

    public PrepaidCreditDialog(Context context, List<UserCreditCardModel> cards, double defaultAmount) {
        super(context);
        this.cards = cards;
        this.defaultAmount = defaultAmount;
    }

    /**
     * Skipping still reports a request, with amount 0.0 and no card id, so the listener gets a
     * zero amount rather than no call.
     */
    private void onSkipClick(View view) {
        closeListener.onCreditRequested(new PrepaidCreditRequest(0.0, null));
        dismiss();
    }

    private void onConfirmClick(View view) {
        // An unchecked terms box turns the terms text red and keeps the dialog open without
        // calling the listener.
        if (!termsCheckBox.isChecked()) {
            termsText.setTextColor(Color.parseColor("#D21404"));
            return;
        }
        double amount = 0;
        String selectedAmount = amountSpinner.getSelectedItem().toString();
        // Labels are matched as exact strings, so they must stay identical to the ones added in
        // onCreate. Example: with defaultAmount 750 the only label is "750.00 RSD", which reaches
        // the default branch and yields 750.
        switch (selectedAmount) {
            case "500 RSD (~ 4 EUR)":
                amount = 500;
                break;
            case "1000 RSD (~ 8 EUR)":
                amount = 1000;
                break;
            case "2000 RSD (~ 16 EUR)":
                amount = 2000;
                break;
            case "5000 RSD (~ 40 EUR)":
                amount = 5000;
                break;
            default:
                amount = defaultAmount;
                break;
        }
        // The card spinner's items are the cards list itself, so the selection casts to
        // UserCreditCardModel. It is null when the list is empty, and then the request carries no
        // card id.
        UserCreditCardModel selectedCard = (UserCreditCardModel) cardSpinner.getSelectedItem();
        closeListener.onCreditRequested(new PrepaidCreditRequest(amount, selectedCard != null ? selectedCard.getId() : null));
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Make background transparent
        if (this.getWindow() != null)
            this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.C);

        initTermsLink();
        initConsentLink();

        if (defaultAmount > 0) {
            // %.2f formats with the default locale, so the decimal separator may be a comma. Only
            // the display is affected, because confirm falls through to defaultAmount for this
            // label.
            amountOptions.add(String.format("%.2f", defaultAmount) + " RSD");
        } else {
            amountOptions.add("500 RSD (~ 4 EUR)");
            amountOptions.add("1000 RSD (~ 8 EUR)");
            amountOptions.add("2000 RSD (~ 16 EUR)");
            amountOptions.add("5000 RSD (~ 40 EUR)");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, amountOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amountSpinner = findViewById(R.id.x2);
        amountSpinner.setAdapter(adapter);

        // ArrayAdapter shows each card through its toString, so that method decides the text in
        // the card spinner.
        ArrayAdapter<UserCreditCardModel> cardSpinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, cards);
        cardSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cardSpinner = findViewById(R.id.w2);
        cardSpinner.setAdapter(cardSpinnerAdapter);


        findViewById(R.id.o).setOnClickListener(this::onSkipClick);
        findViewById(R.id.r).setOnClickListener(this::onConfirmClick);
    }

    public void setCloseListener(OnFilterDialogClose closeListener) {
        this.closeListener = closeListener;
    }

}
