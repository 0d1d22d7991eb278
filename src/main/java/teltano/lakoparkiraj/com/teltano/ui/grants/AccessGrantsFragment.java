/*
 * Shows the user's parking access grants in a list filled from AccessGrantsViewModel, with a
 * progress bar while loading, a text when the list is empty, and toasts for message ids. Tapping a
 * row opens AccessGrantActivity with the grant's details as extras. The floating button starts
 * BookingAvailabilityActivity for a result, and a RESULT_OK return makes the view model load the
 * list again. onCreateView binds the views before observing and registering, since both steps use
 * those views.
 */
package teltano.lakoparkiraj.com.teltano.ui.grants;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import teltano.lakoparkiraj.com.teltano.R;
import teltano.lakoparkiraj.com.teltano.adapter.AccessGrantAdapter;
import teltano.lakoparkiraj.com.teltano.server.model.ServerParkingSpaceAccess;
import teltano.lakoparkiraj.com.teltano.ui.AccessGrantActivity;
import teltano.lakoparkiraj.com.teltano.ui.BookingAvailabilityActivity;
import teltano.lakoparkiraj.com.teltano.ui.account.AuthStateManager;
import teltano.lakoparkiraj.com.teltano.ui.account.Configuration;
import teltano.lakoparkiraj.com.teltano.util.Helper;

import java.util.List;

/**
 * A Fragment listing the user's parking space access grants.
 */
public class AccessGrantsFragment extends Fragment {

    private AccessGrantsViewModel viewModel;
    private AbsListView listView;

    private TextView noGrantsText;
    /**
     * Assigned in registerLaunchers, which runs from onCreateView; registerForActivityResult has
     * to be called before the fragment is started.
     */
    ActivityResultLauncher<Intent> bookingLauncher;
    private FloatingActionButton addButton;

    private ProgressBar progressBar;

    private void openBooking(View view) {
        Intent intent = new Intent(getActivity(), BookingAvailabilityActivity.class);
        // If the booking screen is already in the task, the activities above it are closed and
        // that instance is brought forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        bookingLauncher.launch(intent);
    }

    private void showToast(Integer messageId) {
        Toast.makeText(requireActivity().getApplicationContext(),
                getResources().getText(messageId), Toast.LENGTH_SHORT).show();
    }

    private void onItemClick(AccessGrantAdapter adapter, AdapterView parent,
                             View v, int position, long id) {
        ServerParkingSpaceAccess item = adapter.getItem(position);

        openAccessGrant(item, false);
    }

    private void updateList(List<ServerParkingSpaceAccess> access) {
        // A new adapter is built for each posted list, and the click listener captures that
        // adapter, so a tapped position is looked up in the list currently shown.
        AccessGrantAdapter adapter = new AccessGrantAdapter(getActivity(),
                R.layout.item_access_grant, access);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) ->
            onItemClick(adapter, parent, v, position, id)
        );
        // An empty list shows the no-grants text, and any other list hides it.
        noGrantsText.setVisibility(access.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showProgress(Boolean show) {
        // INVISIBLE keeps the bar's space in the layout, so the list does not shift when loading
        // ends.
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void registerLaunchers() {
        addButton.setOnClickListener(this::openBooking);
        bookingLauncher =
                registerForActivityResult(new ActivityResultContracts.
                                StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {

                            @Override
                            public void onActivityResult(ActivityResult result) {
                                if (result.getResultCode() ==
                                        Activity.RESULT_OK) {
                                    // Only a successful booking reloads the list; cancelling or
                                    // any other result code leaves it as it is.
                                    viewModel.refresh();
                                }
                            }
                        }
                );
    }

    private void observeViewModel() {
        // Observing with the view lifecycle owner drops these observers when the view is
        // destroyed, so a recreated view does not gain duplicate observers.
        viewModel.getMessage().observe(getViewLifecycleOwner(), this::showToast);
        viewModel.getAccessList().observe(getViewLifecycleOwner(), this::updateList);
        viewModel.getLoading().observe(getViewLifecycleOwner(), this::showProgress);
    }

    private void bindViews(View root) {
        listView = root.findViewById(R.id.listViewGateAccessRecords);

        noGrantsText = root.findViewById(R.id.textViewNoAccessGrants);
        // Hidden until the first list arrives, so it does not flash while loading.
        noGrantsText.setVisibility(View.GONE);
        progressBar = root.findViewById(R.id.progressBar);

        addButton = root.findViewById(R.id.btnBookParkingSpace);
    }

    private void openAccessGrant(ServerParkingSpaceAccess access, boolean readOnly) {
        // Each plate is followed by a space, so plates AB1 and CD2 give "AB1 CD2 ", and an empty
        // plate list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < access.getCarPlates().size(); i++) {
            sb.append(access.getCarPlates().get(i));
            sb.append(" ");
        }
        Intent intent = new Intent(getActivity(), AccessGrantActivity.class);
        intent.putExtra("reservationCode", access.getReservationCode());
        intent.putExtra("totalPrice", access.getTotalPrice());
        intent.putExtra("type", access.getType());
        intent.putExtra("accessGroupId", access.getAccessGroupId());
        intent.putExtra("carPlates", sb.toString());
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        AuthStateManager authStateManager = AuthStateManager.getInstance(requireActivity());
        Configuration configuration = Configuration.getInstance(requireContext());
        String userId = Helper.getUserId(getActivity());
        AccessGrantsModelFactory factory = new AccessGrantsModelFactory(authStateManager,
                configuration, userId);

        // The view model is scoped to this fragment, and the factory is used only when none exists
        // yet, so the view model and its loaded list outlive a recreated view.
        viewModel = ViewModelProviders.of(this, factory)
                .get(AccessGrantsViewModel.class);

        View root = inflater.inflate(R.layout.fragment_grants, container, false);
        bindViews(root);
        observeViewModel();
        registerLaunchers();
        return root;
    }
}
