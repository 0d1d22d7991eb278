/*
 * Holds the state behind a settings menu screen and turns its actions into Intents that an
 * observer launches, each published through a LiveData wrapped in EventWrapper. Quick actions set
 * intentResult straight from the main thread. Calling support and signing out run on an IO
 * coroutine: isRefreshingResult is set true first and posted false once the work ends, then the
 * Intent is posted. initRepository must run before callSupport, or the dial number falls back to
 * the default from Helper.
 */
package com.syvemex.common.ui.menu

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration
import com.syvemex.common.server.repository.SettingsRepository
import com.syvemex.common.ui.EventWrapper
import com.syvemex.common.ui.LandingActivity
import com.syvemex.common.ui.WebViewActivity
import com.syvemex.common.ui.activities.TicketHistoryActivity
import com.syvemex.common.util.Helper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.openid.appauth.AuthState

class MenuViewModel : ViewModel {

    /**
     * Stays null until initRepository runs; callSupport tolerates that.
     */
    private var settingsRepository : SettingsRepository? = null
    val uiResult by lazy { MutableLiveData<UiData>() }
    val signOutResult by lazy { MutableLiveData<EventWrapper<Intent>>() }
    val intentResult by lazy { MutableLiveData<EventWrapper<Intent>>() }
    val isRefreshingResult by lazy { MutableLiveData<Boolean>() }

    private val authStateManager: AuthStateManager
    private val configuration: Configuration

    constructor(
        authStateManager: AuthStateManager,
        configuration: Configuration
    ) : super() {
        this.authStateManager = authStateManager
        this.configuration = configuration
    }


    fun sendSupportEmail() {
        val intent = Intent(Intent.ACTION_SENDTO)
        // The mailto: scheme with ACTION_SENDTO limits the chooser to email apps, while the
        // recipient travels in EXTRA_EMAIL as a one-element array.
        intent.data = Uri.parse("mailto:")
        val emailAddress = Helper.getSupportEmail()
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
        intentResult.value = EventWrapper(intent)
    }

    fun updateUi(context: Context) {
        uiResult.value = UiData(
            versionText = "Ver. ${Helper.getAppVersion(context)}",
            appConfigText = configuration.configName,
            isAppConfigVisible = configuration.configName == "staging_config", // Only in staging make visible
            urlText = Helper.getWebsiteUrl()
        )
    }

    fun openTicketHistory(context: Context) {
        intentResult.value = EventWrapper(Intent(context, TicketHistoryActivity::class.java))
    }

    fun openTermsAndConditions(context: Context) {
        val language = Locale.getDefault().language
        // Plain concatenation, so the base URL must end with "/"; with a device language of "de"
        // the query ends "?language=de".
        val url = "${Helper.getWebsiteUrl()}terms-and-conditions?language=$language"
        val intent = Intent(context, WebViewActivity::class.java)
        val bundle = Bundle()
        bundle.putString("url", url)
        intent.putExtras(bundle)
        intentResult.value = EventWrapper(intent)
    }
    /**
     * Work runs on Dispatchers.IO, so LiveData is updated with postValue, since setting value
     * there would throw off the main thread.
     */
    fun callSupport(context: Context) {
        isRefreshingResult.value = true
        viewModelScope.launch(Dispatchers.IO) {
            val systemConfiguration = settingsRepository?.getSystemConfiguration(context)
            // Falls back to Helper's number when the repository is uninitialised, returns no
            // configuration, or has no support number.
            val phoneNumberToCall = systemConfiguration?.supportPhoneNumber ?: Helper.getSupportPhone()

            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$phoneNumberToCall")
            // The spinner is cleared before the dial Intent is posted.
            isRefreshingResult.postValue(false)
            intentResult.postValue(EventWrapper(intent))
        }
    }

    fun initRepository() {
        settingsRepository = SettingsRepository(authStateManager, configuration.apiUri, configuration.clientId)
    }

    fun signOutUser(context: Context) {
        isRefreshingResult.value = true

        viewModelScope.launch(Dispatchers.IO) {
            Helper.database.clearAll()
            // Rebuilds the auth state from its service configuration and registration only, so
            // tokens are dropped. With no service configuration the stored state is left as is,
            // but local data is still cleared.
            val currentState: AuthState = authStateManager.state
            val serviceConfiguration = currentState.authorizationServiceConfiguration
            if (serviceConfiguration != null) {
                // Keep only the server configuration and client registration
                val clearedState = AuthState(serviceConfiguration)
                if (currentState.lastRegistrationResponse != null) {
                    clearedState.update(currentState.lastRegistrationResponse)
                }
                authStateManager.updateState(clearedState)
            }
            val intent = Intent(context, LandingActivity::class.java)
            // CLEAR_TOP drops activities above an existing LandingActivity in the task.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            isRefreshingResult.postValue(false)
            signOutResult.postValue(EventWrapper(intent))
        }
    }

    /**
     * Snapshot of menu text; isAppConfigVisible is true only for the "staging_config" name.
     */
    data class UiData(
        val versionText : String,
        val appConfigText : String,
        val isAppConfigVisible : Boolean,
        val urlText: String
    )


}
