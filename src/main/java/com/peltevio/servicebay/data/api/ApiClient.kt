package com.peltevio.servicebay.data.api

import android.content.Context
import android.util.Log
import com.peltevio.servicebay.BuildConfig
import com.peltevio.servicebay.data.preferences.PreferencesManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Provides access to BowlingApiService with persistent cookie management.
 * Cookies are maintained across app restarts.
 *
 * Supports auto-re-login when session expires (401) for both PIN and password modes.
 */
object ApiClient {
    private const val TAG = "ApiClient"

    private var persistentCookieJar: PersistentCookieJar? = null
    private var retrofit: Retrofit? = null
    private var currentBaseUrl: String? = null

    // Prevent concurrent re-login attempts
    private val isReAuthenticating = AtomicBoolean(false)

    // The PIN or password a login URL carries
    private val CREDENTIAL_PARAMETER = Regex("\\b(pin|password)=[^&\\s]*")

    /**
     * Clears all stored cookies (used on logout)
     */
    fun clearCookies() {
        persistentCookieJar?.clear()
    }

    /**
     * Checks if the app is properly configured with a server URL
     */
    fun isConfigured(context: Context): Boolean {
        val preferencesManager = PreferencesManager(context)
        val serverUrl = preferencesManager.getServerUrl()
        return serverUrl.isNotEmpty()
    }

    /**
     * Gets or creates the BowlingApiService instance.
     * Recreates if the server URL has changed.
     */
    fun getService(context: Context): BowlingApiService {
        val preferencesManager = PreferencesManager(context)
        val serverUrl = preferencesManager.getServerUrl()

        if (serverUrl.isEmpty()) {
            throw IllegalStateException("Server URL not configured")
        }

        // Ensure URL ends with /
        val normalizedUrl = if (serverUrl.endsWith("/")) serverUrl else "$serverUrl/"

        // Recreate if URL changed or not initialized
        if (retrofit == null || currentBaseUrl != normalizedUrl) {
            // Initialize persistent cookie jar
            if (persistentCookieJar == null) {
                persistentCookieJar = PersistentCookieJar(context.applicationContext)
            }

            // Logging interceptor for debugging: debug builds only, with credentials and session cookies masked
            val loggingInterceptor = HttpLoggingInterceptor { message ->
                HttpLoggingInterceptor.Logger.DEFAULT.log(message.replace(CREDENTIAL_PARAMETER, "$1=██"))
            }.apply {
                level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                redactHeader("Set-Cookie")
            }

            // Auto-re-login interceptor
            val reAuthInterceptor = createReAuthInterceptor(context.applicationContext)

            // OkHttp client with persistent cookie jar
            val okHttpClient = OkHttpClient.Builder()
                .cookieJar(persistentCookieJar!!)
                .addInterceptor(reAuthInterceptor)
                .addInterceptor(loggingInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            // Retrofit instance
            retrofit = Retrofit.Builder()
                .baseUrl(normalizedUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            currentBaseUrl = normalizedUrl
        }

        return retrofit!!.create(BowlingApiService::class.java)
    }

    /**
     * Creates an interceptor that automatically re-logs in when session expires (401).
     * Supports both PIN and password modes.
     */
    private fun createReAuthInterceptor(context: Context): Interceptor {
        return Interceptor { chain ->
            val request = chain.request()
            val response = chain.proceed(request)

            // If we got a 401 on a request that is not itself a login
            if (response.code == 401 && !request.url.toString().contains("action=login")) {
                val preferencesManager = PreferencesManager(context)
                val authMode = preferencesManager.getAuthMode()

                // Get the stored credential based on auth mode
                val credential = when (authMode) {
                    "pin" -> preferencesManager.getStoredPin()
                    else -> preferencesManager.getStoredPassword()
                }

                if (credential != null && isReAuthenticating.compareAndSet(false, true)) {
                    try {
                        Log.d(TAG, "Session expired, attempting auto-re-login ($authMode mode)...")

                        // Build login URL based on auth mode
                        val paramName = if (authMode == "pin") "pin" else "password"
                        val baseUrl = request.url
                        val loginUrl = baseUrl.newBuilder()
                            .removeAllQueryParameters("action")
                            .addQueryParameter("action", "login")
                            .addQueryParameter(paramName, credential)
                            .build()

                        // Make login request directly (cookies will be saved automatically)
                        val loginRequest = Request.Builder()
                            .url(loginUrl)
                            .get()
                            .build()

                        // Close the original 401 response
                        response.close()

                        // Make login call
                        val loginResponse = chain.proceed(loginRequest)
                        val loginBody = loginResponse.peekBody(1024).string()

                        if (loginResponse.isSuccessful && loginBody.contains("\"success\":true")) {
                            Log.d(TAG, "Auto-re-login successful, retrying original request")
                            loginResponse.close()

                            // Retry the original request with fresh cookies
                            return@Interceptor chain.proceed(request)
                        } else {
                            Log.e(TAG, "Auto-re-login failed: $loginBody")
                            loginResponse.close()

                            // The original response is closed, so retry the request anyway
                            return@Interceptor chain.proceed(request)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Auto-re-login exception: ${e.message}")
                        // The 401 response is already closed, so the failure is passed on instead
                        throw if (e is IOException) e else IOException(e)
                    } finally {
                        isReAuthenticating.set(false)
                    }
                }
            }

            response
        }
    }

    /**
     * Forces recreation of the Retrofit instance
     */
    fun resetClient() {
        retrofit = null
        currentBaseUrl = null
        clearCookies()
    }
}
