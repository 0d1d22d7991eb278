package com.syvemex.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvemex.common.R;
import com.syvemex.common.ui.WebViewActivity;
import com.syvemex.common.util.Helper;

import java.util.Locale;

/**
 * Base of the payment dialogs: the terms checkbox that must be ticked before paying, and the texts
 * that open the terms and the consent pages. Subclasses call initTermsLink and initConsentLink
 * after setContentView; their layouts hold the views terms_check_box, terms_text and, where a
 * consent is asked for, consent_text.
 */
public abstract class PaymentDialogBase extends Dialog {

    protected CheckBox termsCheckBox;
    protected TextView termsText;

    public PaymentDialogBase(Context context) {
        super(context);
    }

    /**
     * Binds the terms checkbox and text. Tapping the text opens the terms page; ticking the box
     * gives the text back the colour it had before a refused payment turned it red.
     */
    protected void initTermsLink() {
        // findViewById on a Dialog finds nothing before setContentView. Calling this earlier gives
        // null views, and the next lines then throw.
        termsCheckBox = findViewById(R.id.terms_check_box);
        termsText = findViewById(R.id.terms_text);

        // Read once, before confirmPayment can turn the text red, so this is the layout's own
        // colour. Unticking the box leaves the colour unchanged.
        final int defaultColor = termsText.getCurrentTextColor();
        termsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                termsText.setTextColor(defaultColor);
            }
        });
        termsText.setOnClickListener(this::onTermsClicked);
    }

    /**
     * The consent text is optional in a layout; when present, tapping it opens the page of the
     * consent to charge the stored card.
     */
    protected void initConsentLink() {
        TextView consentText = findViewById(R.id.consent_text);
        if (consentText != null) {
            consentText.setOnClickListener(this::onConsentClicked);
        }
    }

    private void onTermsClicked(View view) {
        // The page path is appended straight after Helper.getWebsiteUrl(), so that URL must
        // already end with a separator. The language is the bare code of the default locale, e.g.
        // "en".
        openWebPage(Helper.getWebsiteUrl() + "terms-and-conditions?language=" + Locale.getDefault().getLanguage());
    }

    private void onConsentClicked(View view) {
        openWebPage(Helper.getWebsiteUrl() + "automatic-payment?language=" + Locale.getDefault().getLanguage());
    }

    private void openWebPage(String url) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        // The address travels as the "url" extra. Renaming the key needs the same change where
        // WebViewActivity reads it.
        bundle.putString("url", url);
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }
}
