/*
 * Holds the main screen's navigation state. init creates the sharing repository and the AppAuth
 * authorization service from the configuration; if loadNavigationItems runs first, the null
 * repository means no sharing entry appears. loadNavigationItems builds a fixed four-entry menu on
 * the IO dispatcher. When at least one shared location is accessible, it also saves that
 * location's id and name to preferences and inserts an extra entry. Results reach observers
 * through navigationItemsResult, and checkNetwork reports a missing connection through
 * errorResult.
 */
package com.syvemex.common.ui.viewModels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syvemex.common.R
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration
import com.syvemex.common.server.model.AccessibleSharedLocationsModel
import com.syvemex.common.server.repository.ParkingSharingRepository
import com.syvemex.common.util.Helper
import com.syvemex.common.util.PrefHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationService

class MainViewModel(
    private val authStateManager: AuthStateManager,
    private val configuration: Configuration
) : ViewModel()
{
    val navigationItemsResult: MutableLiveData<NavigationItemsResult> by lazy {
        MutableLiveData<NavigationItemsResult>()
    }

    val errorResult: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    /**
     * Null until init; the safe call in loadNavigationItems turns that into no shared locations.
     */
    private var repository: ParkingSharingRepository? = null

    /**
     * Created in init with the configuration's connection builder; readable outside, set only
     * inside this class.
     */
    var authorizationService: AuthorizationService? = null
        private set

    fun loadNavigationItems(context: Context)
    {
        // Runs on the IO dispatcher, so results go out through postValue rather than a direct value
        // assignment.
        viewModelScope.launch(Dispatchers.IO) {
            val accessibleResult: List<AccessibleSharedLocationsModel>? =
                repository?.getAccessibleSharedLocationsModel(context)
            val menuItems = arrayListOf(
                MenuItem(R.id.C1, R.drawable.g, context.getString(R.string.I1)),
                MenuItem(R.id.B1, R.drawable.j, context.getString(R.string.H1)),
                MenuItem(R.id.E1, R.drawable.u, context.getString(R.string.J1)),
                MenuItem(R.id.D1, R.drawable.k, context.getString(R.string.B0))
            )
            // Kept parallel to menuItems so one index inserts into both lists at the same place.
            val navigationItems = arrayListOf(R.id.C1, R.id.B1, R.id.E1, R.id.D1)

            if (!accessibleResult.isNullOrEmpty()) {
                // The sharing module entry is inserted in front of the E1 item
                val firstIndex = menuItems.indexOfFirst { it.id == R.id.E1 }
                // Only the first accessible location is stored; any others are ignored here.
                PrefHelper(context).putString(accessibleResult[0].id.toString(), "key:product_id")
                PrefHelper(context).putString(accessibleResult[0].name, "key:sharing_module_title")
                val itemSharingModule = MenuItem(
                    R.id.F1,
                    R.drawable.r,
                    context.getString(R.string.v1)
                )
                menuItems.add(firstIndex, itemSharingModule)
                navigationItems.add(firstIndex, R.id.F1)
            }

            navigationItemsResult.postValue(
                NavigationItemsResult(
                    navigationItems.toSet(),
                    menuItems,
                )
            )
        }
    }

    fun checkNetwork(context: Context) {
        // Only the failure case posts; an available network leaves errorResult unchanged.
        if (!Helper.isNetworkAvailable(context)) {
            errorResult.postValue(context.getString(R.string.X))
        }
    }

    fun init(context: Context) {
        repository = ParkingSharingRepository(
            authStateManager,
            configuration.apiUri,
            configuration.clientId
        )

        authorizationService = AuthorizationService(
            context,
            AppAuthConfiguration.Builder()
                .setConnectionBuilder(configuration.connectionBuilder)
                .build()
        )

    }

    data class MenuItem(val id: Int, val iconRes: Int, val title: String)
    data class NavigationItemsResult(val navigationSet: Set<Int>, val menuItems: List<MenuItem>)

}
