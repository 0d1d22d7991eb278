/*
 * Shows ticket history in a list. onCreate builds TicketHistoryViewModel through
 * TicketHistoryModelFactory from the account singletons, attaches observers and wires the close
 * button. It then calls init and fetchTickets. A progress flag toggles the spinner, and each
 * ticket result either shows the empty-state text or sets a new list adapter.
 */
package com.syvemex.common.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.syvemex.common.R
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration
import com.syvemex.common.adapter.TicketHistoryAdapter
import com.syvemex.common.ui.tickets.TicketHistoryModelFactory
import com.syvemex.common.ui.viewModels.TicketHistoryViewModel

class TicketHistoryActivity : AppCompatActivity() {

    private lateinit var viewModel: TicketHistoryViewModel

    private fun initObservers() {
        viewModel.showProgressBarResult.observe(this) { result ->
            val progressBar = findViewById<ProgressBar>(R.id.c2)
            // INVISIBLE rather than GONE keeps the bar's layout space while it is hidden.
            progressBar.visibility = if(result) View.VISIBLE else View.INVISIBLE
        }

        viewModel.ticketsResult.observe(this) { result ->
            val listView = findViewById<AbsListView>(R.id.i1)
            val emptyStateTextView = findViewById<TextView>(R.id.c3)

            // A null or empty result shows the empty-state text but keeps any earlier adapter, so
            // tickets shown before stay listed.
            if (result.isNullOrEmpty()) {
                emptyStateTextView.visibility = View.VISIBLE
            } else {
                emptyStateTextView.visibility = View.GONE
                // Each non-empty result replaces the adapter and uses row layout P.
                listView.adapter = TicketHistoryAdapter(this, R.layout.P, result)
            }
        }
    }

    private fun closeScreen(view: View) { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.o)

        val authStateManager = AuthStateManager.getInstance(this)
        val configuration = Configuration.getInstance(this)

        val factory = TicketHistoryModelFactory(authStateManager, configuration)
        viewModel = ViewModelProvider(this, factory)[TicketHistoryViewModel::class.java]

        initObservers()
        findViewById<ImageView>(R.id.i).setOnClickListener {
            closeScreen(it)
        }

        // init runs before fetchTickets.
        viewModel.init()
        viewModel.fetchTickets(this)

    }
}
