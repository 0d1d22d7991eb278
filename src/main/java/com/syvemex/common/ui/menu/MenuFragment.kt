/*
 * Builds the menu screen: it shows version, configuration and link text from MenuViewModel and
 * turns taps into view-model calls for ticket history, support and sign-out. onCreateView creates
 * the view model through MenuModelFactory with the shared AuthStateManager and Configuration.
 * onViewCreated then initializes the repository, registers LiveData observers and requests a UI
 * update. The observers write results into views, start the intents they receive and mirror the
 * refresh state; the sign-out result also finishes the host activity.
 */
package com.syvemex.common.ui.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvemex.common.R
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration
import com.syvemex.common.dialog.YesNoDialog
import com.syvemex.common.ui.disableView
import com.google.android.material.bottomsheet.BottomSheetDialog

class MenuFragment: Fragment() {

    /**
     * Assigned in onCreateView, so every later method depends on onCreateView having run first.
     */
    private lateinit var viewModel: MenuViewModel
    private lateinit var rootView: View
    private lateinit var refreshLayout: SwipeRefreshLayout

    private fun initObservers() {
        // Observing with viewLifecycleOwner ties each subscription to the fragment's view, so
        // callbacks stop when the view is destroyed and are registered again when it is recreated.
        viewModel.uiResult.observe(viewLifecycleOwner) { result ->
            rootView.findViewById<TextView>(R.id.Q3).text = result.versionText
            rootView.findViewById<TextView>(R.id.d).apply {
                text = result.appConfigText
                // GONE rather than INVISIBLE, so a hidden configuration line takes up no space in
                // the layout.
                visibility = if (result.isAppConfigVisible) View.VISIBLE else View.GONE
            }
            rootView.findViewById<TextView>(R.id.K3).apply {
                text = result.urlText
                setOnClickListener {
                    viewModel.openTermsAndConditions(requireActivity())
                }
            }
        }
        // Acts only on a non-null getContentIfNotHandled result; the new screen is started first
        // and the host activity is then finished, so the menu does not stay behind it.
        viewModel.signOutResult.observe(viewLifecycleOwner) { payload ->
            payload.getContentIfNotHandled()?.let { it ->
                startActivity(it)
                requireActivity().finish()
            }
        }
        viewModel.intentResult.observe(viewLifecycleOwner) { payload ->
            payload.getContentIfNotHandled()?.let { it ->
                startActivity(it)
            }
        }
        // Copies the view model's refresh flag onto the swipe layout's spinner.
        viewModel.isRefreshingResult.observe(viewLifecycleOwner) { flag ->
            refreshLayout.isRefreshing = flag
        }
    }

    private fun showOptionsSheet() {
        // Inflated with no parent because setContentView on the BottomSheetDialog supplies the
        // container.
        val contentView = layoutInflater.inflate(R.layout.U, null)
        val sheetDialog = BottomSheetDialog(requireActivity()).apply {
            setContentView(contentView)
            // Because of the safe call, a layout that lacks this option just gets no listener;
            // each option closes the sheet after running its action.
            contentView.findViewById<TextView?>(R.id.M1)?.setOnClickListener {
                viewModel.callSupport(requireActivity())
                dismiss()
            }
            contentView.findViewById<TextView?>(R.id.L1)?.setOnClickListener {
                viewModel.sendSupportEmail()
                dismiss()
            }
        }
        sheetDialog.show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val authStateManager = AuthStateManager.getInstance(requireActivity())
        val configuration =  Configuration.getInstance(requireActivity())
        val modelFactory = MenuModelFactory(authStateManager, configuration)
        // The provider is scoped to this fragment and keeps the same MenuViewModel across
        // configuration changes, so the factory only runs when no instance exists yet.
        viewModel = ViewModelProvider(this, modelFactory)[MenuViewModel::class.java]
        rootView = inflater.inflate(R.layout.I, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called first so the repository is initialized before updateUi runs below.
        viewModel.initRepository()
        // Must be assigned before initObservers because the refresh observer writes to
        // refreshLayout, and reading an unassigned lateinit throws.
        refreshLayout = rootView.findViewById(R.id.C2)
        refreshLayout.disableView()
        initObservers()
        // Requested after the observers are registered, so the results it produces already have
        // subscribers.
        viewModel.updateUi(requireActivity())
        // quick access buttons
        view.findViewById<LinearLayout>(R.id.I3).apply {
            findViewById<ImageView>(R.id.C0).apply { setImageResource(R.drawable.i) }
            findViewById<TextView>(R.id.F2).apply { text = requireActivity().getString(R.string.K1) }
            setOnClickListener {
                viewModel.openTicketHistory(requireActivity())
            }
        }
        view.findViewById<LinearLayout>(R.id.A2).apply {
            findViewById<ImageView>(R.id.C0).apply { setImageResource(R.drawable.n) }
            findViewById<TextView>(R.id.F2).apply { text = requireActivity().getString(R.string.B1) }
            setOnClickListener {
                showOptionsSheet()
            }
        }
        view.findViewById<LinearLayout>(R.id.u2).apply {
            findViewById<ImageView>(R.id.C0).apply { setImageResource(R.drawable.o) }
            findViewById<TextView>(R.id.F2).apply { text = requireActivity().getString(R.string.z0) }
            setOnClickListener {
                val logoutDialog = YesNoDialog(
                    requireActivity(),
                    getString(R.string.w1),
                    getString(R.string.W1),
                    getString(R.string.I0)
                )
                // Sign-out runs only on a true close result; any other outcome returns without
                // doing anything.
                logoutDialog.setCloseListener { trigger -> if (!trigger) return@setCloseListener
                    viewModel.signOutUser(requireActivity())
                }
                logoutDialog.show()
            }
        }
    }
}
