/*
 * Sets up the app's main screen. onCreate saves any launch URI to private preferences, gets the
 * account and configuration singletons and puts a new SQLiteDB on Helper. It then builds
 * MainViewModel through MainModelFactory and attaches observers before asking the view model to
 * init and load navigation items. Each navigation result rebuilds the bottom navigation menu and
 * links it and the action bar to the nav controller, and each error message appears as a short
 * toast. onResume asks for a network check, and onDestroy disposes the view model's authorization
 * service when one exists.
 */
package com.syvemex.common.ui

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.syvemex.common.R
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration
import com.syvemex.common.ui.viewModels.MainViewModel
import com.syvemex.common.util.Helper
import com.syvemex.common.util.SQLiteDB
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var viewModel: MainViewModel

    private fun initObservers() {
        viewModel.navigationItemsResult.observe(this) { result ->
            val bottomNavigationView = findViewById<BottomNavigationView>(R.id.A1)
            // Clearing first stops repeated emissions from adding duplicate menu items.
            bottomNavigationView.menu.clear()

            result.menuItems.forEach { menuItem ->
                bottomNavigationView.menu.add(Menu.NONE, menuItem.id, Menu.NONE, menuItem.title)
                    .setIcon(menuItem.iconRes)
            }

            // Destinations in navigationSet count as top-level, so they show no up button.
            val appBarConfiguration = AppBarConfiguration.Builder(result.navigationSet).build()
            val navController = Navigation.findNavController(this, R.id.z1)
            NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)
            NavigationUI.setupWithNavController(bottomNavigationView, navController)
        }

        viewModel.errorResult.observe(this) { errorMessage ->
            Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun storeDeepLink() {
        try {
            // With no intent data, the !! throws and the empty catch below skips storing.
            val data: Uri = intent.data!!
            val qrCodeId = data.toString()

            //Storing Deep Linking Data
            val deepLinkPref = getSharedPreferences("DEEP_LINKING", MODE_PRIVATE)
            // An empty URI string writes nothing, so any QR_CODE value stored earlier stays.
            if(!TextUtils.isEmpty(qrCodeId)) {
                val editor = deepLinkPref.edit()
                editor.putString("QR_CODE", qrCodeId)
                editor.apply()
            }

        } catch (e: Exception) {
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m)

        storeDeepLink()

        val configuration = Configuration.getInstance(this)
        val authStateManager = AuthStateManager.getInstance(this)
        // Each onCreate, including on recreation, assigns a fresh SQLiteDB to this shared field.
        Helper.database = SQLiteDB(this)

        supportActionBar?.hide()

        val factory = MainModelFactory(authStateManager, configuration)
        viewModel = ViewModelProvider(this, factory)[MainViewModel::class.java]

        initObservers()

        viewModel.init(this)
        viewModel.loadNavigationItems(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call covers a view model whose authorization service was never set.
        viewModel.authorizationService?.dispose()
    }

    override fun onResume() {
        super.onResume()
        viewModel.checkNetwork(this)
    }
}
