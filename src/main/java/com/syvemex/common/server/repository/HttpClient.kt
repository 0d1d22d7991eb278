/*
 * Sends JSON HTTP requests that carry an OAuth bearer token and returns the response body as text.
 * Every public request method goes through performActionWithFreshTokens, which gets a current
 * access token from the stored auth state and then runs the connection code built by
 * createConnection. If a token refresh fails with invalid_grant, local data is cleared, the auth
 * state is reset and the landing screen is opened. The Java variants block the calling thread
 * until the suspend version finishes.
 */
package com.syvemex.common.server.repository

import android.content.Context
import android.content.Intent
import com.syvemex.common.account.AuthStateManager
import com.syvemex.common.account.Configuration
import com.syvemex.common.ui.LandingActivity
import com.syvemex.common.util.Helper
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationService

class HttpClient(context: Context, authStateManager: AuthStateManager) {

    private val appContext: Context
    private val authStateManager: AuthStateManager
    private val authorizationService = AuthorizationService(
        context,
        AppAuthConfiguration.Builder()
            .setConnectionBuilder(Configuration.getInstance(context).connectionBuilder)
            .build()
    )

    init {
        this.appContext = context
        this.authStateManager = authStateManager
    }

    @Throws(IOException::class)
    private fun createConnection(url: String, token: String, requestMethod: String): HttpURLConnection {
        (URL(url).openConnection() as HttpURLConnection).let {
            // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
            it.readTimeout = 10000
            it.connectTimeout = 15000
            it.setRequestProperty("Content-Type", "application/json;charset=utf-8")
            it.setRequestProperty("Accept", "application/json")
            it.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            it.requestMethod = requestMethod
            // An empty token leaves out the Authorization header, so the request goes
            // unauthenticated.
            if (token != "")
                it.setRequestProperty("Authorization", "Bearer $token")
            return it
        }
    }

    /**
     * Keeps only the service configuration and the last registration response in a new AuthState,
     * so the user must sign in again without redoing discovery or registration.
     */
    private fun redirectToLanding(context: Context) {
        // clear the auth state (keeping configuration and registration) and go back to the landing screen
        Helper.database.clearAll()
        val current = authStateManager.state

        val configuration = current.authorizationServiceConfiguration
        // With no configuration, the stored auth state is left as it was and only the database is
        // cleared.
        if (configuration != null) {
            val newAuthState = AuthState(configuration)

            if (current.lastRegistrationResponse != null) {
                newAuthState.update(current.lastRegistrationResponse)
            }

            authStateManager.updateState(newAuthState)
        }

        val intent = Intent(context, LandingActivity::class.java)
        // NEW_TASK is needed because the application context is not an activity, and CLEAR_TASK
        // drops the existing back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Turns AppAuth's callback into a suspend call. The CompletableDeferred is completed from the
     * callback, and await returns the action's result or rethrows its exception.
     */
    private suspend fun performActionWithFreshTokens(action: (token: String) -> String): String {
        return withContext(Dispatchers.IO) {
            val authState = authStateManager.state
            val deferredAuth = CompletableDeferred<String>()

            authState.performActionWithFreshTokens(authorizationService) { accessToken, _, ex ->
                if (ex != null && ex.error == "invalid_grant") {
                    redirectToLanding(appContext)
                    deferredAuth.completeExceptionally(RuntimeException("Token refresh failed: ${ex.message}"))
                } else {
                    // Runs the blocking network action in its own IO coroutine instead of on the
                    // callback's thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val result = action(accessToken ?: "")
                            deferredAuth.complete(result)
                        } catch (e: Exception) {
                            deferredAuth.completeExceptionally(e)
                        }
                    }
                }
            }
            deferredAuth.await()
        }
    }

    suspend fun executePostRequest(
        url: String,
        body: String,
        requestMethod: String = "POST"
    ): String {
        return withContext(Dispatchers.IO) {
            performActionWithFreshTokens { token ->
                val conn = createConnection(url, token, requestMethod)
                // Must be set before outputStream is used so the body can be written.
                conn.doOutput = true
                BufferedOutputStream(conn.outputStream).use {
                    // Kotlin's toByteArray encodes UTF-8, which matches the charset in the
                    // Content-Type header.
                    it.write(body.toByteArray())
                    it.flush()
                }
                // Only 200 counts as success here, so a 201 or 204 also throws.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    throw RuntimeException("Failed : HTTP error code : ${conn.responseCode}")
                }
                BufferedReader(conn.inputStream.reader()).use { it.readText() }
            }
        }
    }

    /**
     * Blocks the calling thread until the request completes and rethrows any failure.
     */
    fun executePostRequestJava(url: String, requestBody: String, requestMethod: String): String {
        return runBlocking { executePostRequest(url, requestBody, requestMethod) }
    }

    suspend fun executeRequest(url: String, requestMethod: String = "GET"): String {
        return withContext(Dispatchers.IO) {
            performActionWithFreshTokens { token ->
                val conn = createConnection(url, token, requestMethod)
                // A 204 response gives an empty string instead of reading a body.
                when (conn.responseCode) {
                    HttpURLConnection.HTTP_OK -> BufferedReader(conn.inputStream.reader()).use { it.readText() }
                    HttpURLConnection.HTTP_NO_CONTENT -> ""
                    else -> throw RuntimeException("Failed : HTTP error code : ${conn.responseCode}")
                }
            }
        }
    }

    fun executeRequestJava(url: String, requestMethod: String): String {
        return runBlocking { executeRequest(url, requestMethod) }
    }

    /**
     * Shorthand for a GET through executeRequest.
     */
    suspend fun get(url: String): String {
        return executeRequest(url)
    }

    /**
     * Shorthand for a POST through executePostRequest.
     */
    suspend fun post(url: String, body: String): String {
        return executePostRequest(url, body)
    }

    companion object

}
