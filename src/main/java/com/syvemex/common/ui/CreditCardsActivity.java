/*
 * Shows the user's stored payment cards in a list, marking the primary one. Each onResume shows
 * the progress bar and queues loadCreditCards on one background thread; that load calls
 * PaymentRepository and posts the cards to onCreditCardsLoaded on the UI thread, which sets the
 * adapter and toggles the empty text.
 */
package com.syvemex.common.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.server.model.UserCreditCardModel;
import com.syvemex.common.server.repository.PaymentRepository;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The bank cards stored for the user, the primary one marked. The list is loaded again each time
 * the screen comes back to the front.
 */
public class CreditCardsActivity extends AppCompatActivity {

    PaymentRepository paymentRepository;
    ExecutorService executor;

    ListView cardList;
    TextView emptyText;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_cards);

        Configuration configuration = Configuration.getInstance(this);
        paymentRepository = new PaymentRepository(AuthStateManager.getInstance(this),
                configuration.getApiUri(), configuration.getClientId());
        // One thread runs the loads one after another in the order onResume queued them, so two
        // loads never run at once.
        executor = Executors.newSingleThreadExecutor();

        cardList = findViewById(R.id.credit_cards_list);
        emptyText = findViewById(R.id.credit_cards_empty);
        progressBar = findViewById(R.id.credit_cards_progress);
        findViewById(R.id.credit_cards_close).setOnClickListener(this::onCloseClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        executor.submit(this::loadCreditCards);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running load and drops queued ones; a load already past its
        // network call can still post a result.
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Runs on the executor; the result is shown on the UI thread.
     */
    private void loadCreditCards() {
        List<UserCreditCardModel> cards = paymentRepository.getCreditCards(this);
        runOnUiThread(() -> onCreditCardsLoaded(cards));
    }

    private void onCreditCardsLoaded(List<UserCreditCardModel> cards) {
        // A load can finish after the screen was closed; its views are then left alone.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);
        // cards is never null here, since getCreditCards returns an empty list on failure.
        cardList.setAdapter(new CreditCardAdapter(cards));
        emptyText.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private class CreditCardAdapter extends ArrayAdapter<UserCreditCardModel> {

        CreditCardAdapter(List<UserCreditCardModel> cards) {
            super(CreditCardsActivity.this, R.layout.item_credit_card, cards);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when one is offered; attachToRoot false takes layout params
            // from the parent without adding the row to it.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_credit_card, parent, false);
            UserCreditCardModel card = getItem(position);
            ((TextView) row.findViewById(R.id.credit_card_number)).setText(card.getCardNumber());
            // Set both ways because a recycled row may still carry the marker of the card it
            // showed before.
            row.findViewById(R.id.credit_card_primary).setVisibility(card.isPrimary() ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
