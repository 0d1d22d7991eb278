/*
 * Shows the user's past tickets in a list, or a no-history label when there are none. onCreateView
 * gets a fragment-scoped TicketHistoryViewModel, whose construction has already started the fetch.
 * It then observes three streams: message ids shown as toasts, the ticket list that fills the list
 * view, and the loading flag that drives the progress bar.
 */
package teltano.lakoparkiraj.com.teltano.ui.tickets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.adapter.TicketHistoryAdapter;
import teltano.lakoparkiraj.com.teltano.server.model.StatusModel;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;

import java.util.List;

public class TicketHistoryFragment extends Fragment {
    private void updateTicketList(TextView textViewNoHistory, AbsListView listViewTickets, List<StatusModel> tickets){
        // Null and empty lists both show the label, and the list view's adapter is left untouched
        // in that case.
        if(tickets == null || tickets.isEmpty()){
            textViewNoHistory.setVisibility(View.VISIBLE);
        }else {
            textViewNoHistory.setVisibility(View.GONE);
            // A new adapter is built for every list delivered, rather than an existing one being
            // updated.
            TicketHistoryAdapter ticketHistoryAdapter = new TicketHistoryAdapter(getActivity(), R.layout.item_ticket_info,tickets);
            listViewTickets.setAdapter(ticketHistoryAdapter);
        }
    }

    private static void setProgressVisible(ProgressBar progressBar, Boolean progress){
        // INVISIBLE keeps the bar's space in the layout, so the list does not shift.
        progressBar.setVisibility(progress ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AuthStateManager authStateManager = AuthStateManager.getInstance(requireActivity());
        Configuration configuration = Configuration.getInstance(requireActivity());

        TicketHistoryViewModel ticketHistoryViewModel = ViewModelProviders.of(this, new TicketHistoryModelFactory(authStateManager, configuration)).get(TicketHistoryViewModel.class);

        View root = inflater.inflate(R.layout.fragment_tickets_history, container, false);

        ticketHistoryViewModel.getMessage().observe(getViewLifecycleOwner(), new androidx.lifecycle.Observer<Integer>() {
            @Override
            public void onChanged(Integer messageId) {
                Toast.makeText(requireActivity().getApplicationContext(), getResources().getText(messageId), Toast.LENGTH_SHORT).show();
            }
        });

        AbsListView listViewTickets = root.findViewById(R.id.listViewTickets);
        TextView textViewNoHistory = root.findViewById(R.id.textViewNoHistory);
        // The label stays hidden until a ticket list arrives, so it does not flash while the first
        // fetch is in flight.
        textViewNoHistory.setVisibility(View.GONE);
        ticketHistoryViewModel.getTickets().observe(getViewLifecycleOwner(), (tickets) -> {updateTicketList(textViewNoHistory, listViewTickets, tickets);});


        ticketHistoryViewModel = ViewModelProviders.of(this).get(TicketHistoryViewModel.class);
        ProgressBar progressBar = root.findViewById(R.id.progressBar);

        ticketHistoryViewModel.getLoading().observe(getViewLifecycleOwner(), (progress) -> {
            setProgressVisible(progressBar, progress);
        });
        return root;
    }
}
