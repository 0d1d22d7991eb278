package com.syvemex.common.ui.viewModels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration
import com.syvemex.common.server.model.StatusModel
import com.syvemex.common.server.repository.GateAccessRepository
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TicketHistoryViewModel(
    private val authStateManager: AuthStateManager,
    private val configuration: Configuration
) : ViewModel()
{
    /**
     * Set true on the caller's thread before the work is queued, then cleared from the executor
     * thread.
     */
    val showProgressBarResult: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    val ticketsResult: MutableLiveData<List<StatusModel>> by lazy {
        MutableLiveData<List<StatusModel>>()
    }

    private var repository: GateAccessRepository? = null

    private lateinit var executor: ExecutorService

    fun init() {
        // A single thread runs fetches one at a time in the order they were submitted; the one
        // from an earlier init is shut down.
        if (::executor.isInitialized) executor.shutdown()
        executor = Executors.newSingleThreadExecutor()
        repository = GateAccessRepository(
            authStateManager,
            configuration.apiUri,
            configuration.clientId
        )
    }

    private fun loadTickets(context: Context) {
        // Throws if init has not run first; the exception stays inside the submitted task's
        // Future, so the progress bar is never cleared.
        val result = repository!!.getTickets(context)
        showProgressBarResult.postValue(false)
        ticketsResult.postValue(result)
    }

    fun fetchTickets(context: Context) {
        // Uses setValue here but postValue in loadTickets, which runs on the executor thread.
        showProgressBarResult.setValue(true)
        executor.submit { loadTickets(context) }
    }

    override fun onCleared() {
        super.onCleared()
        if (::executor.isInitialized) executor.shutdown()
    }
}
