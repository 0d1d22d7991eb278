/*
 * Offers a fixed set of prepaid credit amounts and the user's stored cards. On OK it turns the
 * chosen label back into an amount and reports it with the selected card id as a
 * PrepaidCreditRequest. The terms checkbox and text come from the base class and are bound in
 * onCreate before confirmPurchase reads them. Cancel reports an amount of 0.0 with no card.
 */
package teltano.lakoparkiraj.com.teltano.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.server.model.PrepaidCreditRequest;
import teltano.lakoparkiraj.com.teltano.server.model.UserCreditCardModel;

import java.util.ArrayList;
import java.util.List;

public class PrepaidCreditDialog extends PaymentDialogBase {

    /**
     * Both buttons call this without a null check, so it must be set before the dialog is shown.
     */
    private OnFilterDialogClose listener;
    private Spinner prepaidSpinner;
    private Spinner creditCardSpinner;
    private List<String> prepaidAmounts = new ArrayList<>();
    private List<UserCreditCardModel> creditCards;

    public PrepaidCreditDialog(Context pContext, List<UserCreditCardModel> creditCards) {
        super(pContext);
        this.creditCards = creditCards;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = this.getWindow();
        if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent);

        setContentView(R.layout.dialog_prepaid_credit);

        // Binds agreeCheckBox and agreeText, which confirmPurchase reads.
        bindTermsViews();
        setupTermsListeners();

        // These labels are also the case strings in confirmPurchase, so changing one without the
        // other makes the switch fall to its default.
        prepaidAmounts.add("500 RSD (~ 4 EUR)");
        prepaidAmounts.add("1000 RSD (~ 8 EUR)");
        prepaidAmounts.add("2000 RSD (~ 16 EUR)");
        prepaidAmounts.add("5000 RSD (~ 40 EUR)");
        final ArrayAdapter<String> prepaidAdapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_spinner_item, prepaidAmounts);
        prepaidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prepaidSpinner = findViewById(R.id.spinnerPrepaidCredit);
        // With four items the spinner starts on the first, so getSelectedItem in confirmPurchase
        // is not null.
        prepaidSpinner.setAdapter(prepaidAdapter);

        final ArrayAdapter<UserCreditCardModel> creditCardAdapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_spinner_item, creditCards);
        creditCardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        creditCardSpinner = findViewById(R.id.spinnerCreditCards);
        creditCardSpinner.setAdapter(creditCardAdapter);

        findViewById(R.id.btnCancel).setOnClickListener(this::cancelPurchase);
        findViewById(R.id.btnOK).setOnClickListener(this::confirmPurchase);
    }

    private void cancelPurchase(View view) {
        listener.onCreditSelected(new PrepaidCreditRequest(0.0, null));
        dismiss();
    }

    private void confirmPurchase(View view) {

        // check if agreed with terms and conditions
        if (!agreeCheckBox.isChecked()) {
            agreeText.setTextColor(Color.parseColor("#D21404"));    // highlight as warning
            return;
        }

        String selectedValue = prepaidSpinner.getSelectedItem().toString();

        double amountRSD;
        // Maps the visible label back to an amount; for example, "2000 RSD (~ 16 EUR)" gives 2000,
        // and any unmatched label falls back to 500.
        switch (selectedValue) {
            case "500 RSD (~ 4 EUR)":
                amountRSD = 500;
                break;
            case "1000 RSD (~ 8 EUR)":
                amountRSD = 1000;
                break;
            case "2000 RSD (~ 16 EUR)":
                amountRSD = 2000;
                break;
            case "5000 RSD (~ 40 EUR)":
                amountRSD = 5000;
                break;
            default:
                amountRSD = 500;
                break;
        }

        // This is null when the card list is empty, which sends a null card id.
        UserCreditCardModel selectedCard = (UserCreditCardModel) creditCardSpinner.getSelectedItem();

        listener.onCreditSelected(new PrepaidCreditRequest(amountRSD, selectedCard != null ? selectedCard.getId() : null));

        dismiss();
    }

    public void setOnFilterDialogCloseListener(OnFilterDialogClose listener) {
        this.listener = listener;
    }

    public interface OnFilterDialogClose {
        void onCreditSelected(PrepaidCreditRequest prepaidCreditRequest);
    }
}
