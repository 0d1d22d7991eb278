/*
 * Shows a list of ticket status entries fetched by a view model, with an empty-state label, a
 * progress bar and toast messages for errors. onCreateView builds the view model with a factory
 * that carries the auth state and configuration, inflates the layout, then subscribes to three
 * LiveData streams bound to the view lifecycle. Each emission updates one widget, so the screen
 * changes only when the view model publishes a value.
 */
package com.syvemex.common.ui.tickets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.adapter.TicketHistoryAdapter;
import com.syvemex.common.server.model.StatusModel;

import java.util.List;

public class TicketHistoryFragment extends Fragment {
    /**
     * A null or empty list only shows the empty label and keeps any earlier adapter; a non-empty
     * list gets a new adapter on every emission, replacing the old one.
     */
    private void showTickets(TextView emptyView, AbsListView listView, final List<StatusModel> tickets) {
        if (tickets == null || tickets.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setAdapter(new TicketHistoryAdapter(getActivity(),
                    R.layout.I, tickets));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AuthStateManager authStateManager = AuthStateManager.getInstance(requireActivity());
        final Configuration configuration = Configuration.getInstance(requireActivity());
        // The factory is needed because the view model's constructor takes two arguments; the
        // provider keeps one instance per fragment, so the factory runs only on first creation.
        final TicketHistoryViewModel model = ViewModelProviders.of(this, new TicketHistoryModelFactory(authStateManager, configuration)).get(TicketHistoryViewModel.class);
        View root = inflater.inflate(R.layout.E, container, false);

        // The value is a string resource id, resolved through getResources before showing the
        // toast.
        model.getErrorMessage().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer errorMessage) {
                Toast.makeText(requireActivity().getApplicationContext(), getResources().getText(errorMessage), Toast.LENGTH_SHORT).show();
            }
        });

        AbsListView listView = root.findViewById(R.id.R0);
        final TextView emptyView = root.findViewById(R.id.c2);
        // Kept hidden until the first ticket list arrives, so the empty label does not show while
        // loading.
        emptyView.setVisibility(View.GONE);
        model.getTickets().observe(getViewLifecycleOwner(), tickets -> showTickets(emptyView, listView, tickets));
        // Returns the instance already created above with the custom factory
        final TicketHistoryViewModel viewModel = ViewModelProviders.of(this).get(TicketHistoryViewModel.class);
        ProgressBar progressBar = root.findViewById(R.id.q1);

        viewModel.getLoading().observe(getViewLifecycleOwner(), loading -> setProgressVisible(progressBar, loading));

        return root;
    }

    private static void setProgressVisible(ProgressBar progressBar, Boolean loading) {
        // INVISIBLE rather than GONE keeps the bar's layout space, so nearby views do not shift.
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }
}
