/*
 * Shows the user's parking space access grants in a list with pull-to-refresh, a progress bar and
 * an empty-state text, backed by AccessGrantsViewModel. The view model is built through
 * AccessGrantsModelFactory with the device's unique id as the user id, and a load starts each time
 * the view is created. The add button opens booking availability and a tap on a grant opens its
 * details; both go through one result launcher, and a RESULT_OK from either reloads the list.
 */
package com.syvemex.common.ui.grants;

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
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvemex.common.R;
import com.syvemex.common.account.AuthStateManager;
import com.syvemex.common.account.Configuration;
import com.syvemex.common.adapter.AccessGrantAdapter;
import com.syvemex.common.server.model.ServerParkingSpaceAccess;
import com.syvemex.common.ui.AccessGrantActivity;
import com.syvemex.common.ui.BookingAvailabilityActivity;
import com.syvemex.common.util.Helper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class AccessGrantsFragment extends Fragment {
    private AccessGrantsViewModel viewModel;
    private AbsListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private FloatingActionButton addButton;
    private SwipeRefreshLayout swipeRefresh;
    ActivityResultLauncher<Intent> bookingLauncher;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        var authStateManager = AuthStateManager.getInstance(requireActivity());
        var configuration = Configuration.getInstance(requireContext());
        var modelFactory = new AccessGrantsModelFactory(authStateManager, configuration, Helper.getUniqueId(getActivity()));
        // Scoped to this fragment, so the same view model and its executor survive the view being
        // recreated.
        this.viewModel = ViewModelProviders.of(this, modelFactory).get(AccessGrantsViewModel.class);
        var view = inflater.inflate(R.layout.H, container, false);
        // Views are bound before the observers are attached because the observers write to them.
        bindViews(view);
        observeViewModel();
        setupListeners();
        // Runs on every view creation, so returning to this fragment's view fetches the list
        // again.
        viewModel.load(requireActivity());
        return view;
    }

    private void openBooking(View view) {
        Intent intent = new Intent(getActivity(), BookingAvailabilityActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        bookingLauncher.launch(intent);
    }

    private void onBookingResult(ActivityResult result){
        // Only RESULT_OK reloads; a cancelled or other result leaves the list as it is.
        if(result.getResultCode() == Activity.RESULT_OK){
            viewModel.reload(requireActivity());
        }
    }

    private void onRefresh() {
        this.viewModel.reload(this.requireActivity());
    }

    private void showMessage(Integer messageResId){
        Toast.makeText(requireActivity().getApplicationContext(), getResources().getText(messageResId), Toast.LENGTH_SHORT).show();
    }

    private void onItemClick(AccessGrantAdapter adapter, AdapterView adapterView, View view, int position, long id) {
        openGrant(adapter.getItem(position), false);
    }

    private void showGrants(List<ServerParkingSpaceAccess> list){
        // A null list is replaced by an empty one, which then shows the empty-state text.
        if(list == null){
            list = new ArrayList<ServerParkingSpaceAccess>();
        }
        // A new adapter is built for each list, and the click listener captures that adapter so a
        // tap resolves against the list being shown.
        AccessGrantAdapter adapter = new AccessGrantAdapter(getActivity(), R.layout.L, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, position, id) -> onItemClick(adapter, adapterView, view, position, id));
        emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showProgress(Boolean loading){
        // INVISIBLE keeps the bar's space in the layout while it is hidden.
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        // A pull-to-refresh calls reload, whose load posts loading true; that turns off the swipe
        // spinner here, leaving the progress bar as the only indicator.
        if(loading){
            swipeRefresh.setRefreshing(false);
        }
    }

    private void setupListeners() {
        this.addButton.setOnClickListener(this::openBooking);
        bookingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBookingResult);
        swipeRefresh.setOnRefreshListener(this::onRefresh);
    }

    private void observeViewModel(){
        viewModel.getMessageResId().observe(getViewLifecycleOwner(), this::showMessage);
        viewModel.getParkingSpaceAccesses().observe(getViewLifecycleOwner(), this::showGrants);
        viewModel.getLoading().observe(getViewLifecycleOwner(), this::showProgress);
    }

    private void bindViews(View view) {
        listView = view.findViewById(R.id.h1);
        emptyView = view.findViewById(R.id.a3);
        // Hidden until a list arrives, so it does not show before the first load.
        emptyView.setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.c2);
        addButton = view.findViewById(R.id.n);
        swipeRefresh = view.findViewById(R.id.C2);
    }

    private void openGrant(ServerParkingSpaceAccess access, boolean flag) {
        var sb = new StringBuilder();
        // Each plate is followed by a space, so AB1 and CD2 give "AB1 CD2 " with a trailing space.
        for (int i = 0; i < access.getCarPlates().size(); i++) {
            sb.append(access.getCarPlates().get(i)).append(" ");
        }
        var intent = new Intent(getActivity(), AccessGrantActivity.class);
        intent.putExtra("reservationCode", access.getReservationCode());
        intent.putExtra("totalPrice", access.getTotalPrice());
        // isFree is true only for the exact strings "0.00 RSD" or " RSD"; any other form of the
        // price counts as not free.
        intent.putExtra("isFree", access.getTotalPrice().equals("0.00 RSD") || access.getTotalPrice().equals(" RSD"));
        intent.putExtra("type", access.getType());
        intent.putExtra("accessGroupId", access.getAccessGroupId());
        intent.putExtra("carPlates", sb.toString());
        // Uses the booking launcher, so a RESULT_OK from the grant screen also reloads the list.
        bookingLauncher.launch(intent);
    }

}
