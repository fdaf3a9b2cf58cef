package com.peltevio.servicebay.data.repository

import android.content.Context
import android.os.Build
import android.util.Log
import com.peltevio.servicebay.data.api.ApiClient
import com.peltevio.servicebay.data.api.BowlingApiService
import com.peltevio.servicebay.data.model.Message
import com.peltevio.servicebay.data.model.NotificationsWithStats
import com.peltevio.servicebay.data.model.PollResponse
import com.peltevio.servicebay.data.model.ServiceCall
import com.peltevio.servicebay.data.model.ServiceCategory
import com.peltevio.servicebay.data.model.TodoItem
import com.peltevio.servicebay.data.preferences.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One instance holds one API service and one preferences wrapper, both built from the same
 * Context. Each public method is one request-and-translate step, and the methods keep no state of
 * their own between calls.
 */
class BowlingRepository(private val context: Context) {

    /**
     * Internal, so other code in the module can reach the same service instance and preferences
     * directly.
     */
    internal val api: BowlingApiService = ApiClient.getService(context)
    internal val prefs = PreferencesManager(context)

    companion object {
        private const val TAG = "BowlingRepository"
    }

    // ==================== AUTH ====================

    suspend fun login(password: String): Result<String> = withContext(Dispatchers.IO) {
        // Password login: on success it stores the session and user details and returns the
        // location name. Every other outcome becomes a failure Result.
        try {
            Log.d(TAG, "Attempting login")
            val response = api.login(password)

            // Both checks are needed: a 2xx response whose body says success=false, or has no
            // body, goes to the failure branch.
            if (response.isSuccessful && response.body()?.success == true) {
                // "Service Bay" is used when the server omits the location name, so a successful
                // login always yields a non-null name.
                val locationName = response.body()?.locationName ?: "Service Bay"
                prefs.setLoggedIn(true)
                prefs.setLocationName(locationName)

                // Extract user info from response
                response.body()?.let { data ->
                    data.userName?.let { name ->
                        prefs.setUserDisplayName(name)
                        // The technician name is overwritten here because acknowledge, complete,
                        // send and create calls read it from prefs as the acting user.
                        prefs.setTechnicianName(name) // Also update technician name
                    }
                    data.userRole?.let { role ->
                        prefs.setUserRole(role)
                    }
                    data.authMode?.let { mode ->
                        prefs.setAuthMode(mode)
                    }
                }

                Log.d(TAG, "Login successful: $locationName")
                Result.success(locationName)
            } else {
                // A non-2xx reply usually has no parsed body, so the generic "Login failed" text
                // is what the caller sees in that case.
                val error = response.body()?.error ?: "Login failed"
                Log.e(TAG, "Login failed: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Login exception: ${e.message}")
            // If the exception has no message, the text reads "Connection error: null".
            Result.failure(Exception("Connection error: ${e.message}"))
        }
    }

    /**
     * Same flow as login but against the PIN endpoint. The prefs writes are duplicated, so a
     * change to one login path must be copied to the other.
     */
    suspend fun loginWithPin(pin: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Attempting PIN login")
            val response = api.loginWithPin(pin)

            if (response.isSuccessful && response.body()?.success == true) {
                val locationName = response.body()?.locationName ?: "Service Bay"
                prefs.setLoggedIn(true)
                prefs.setLocationName(locationName)

                // Extract user info from response
                response.body()?.let { data ->
                    data.userName?.let { name ->
                        prefs.setUserDisplayName(name)
                        prefs.setTechnicianName(name) // Also update technician name
                    }
                    data.userRole?.let { role ->
                        prefs.setUserRole(role)
                    }
                    data.authMode?.let { mode ->
                        prefs.setAuthMode(mode)
                    }
                }

                Log.d(TAG, "PIN login successful: $locationName, user: ${response.body()?.userName}")
                Result.success(locationName)
            } else {
                val error = response.body()?.error ?: "Login failed"
                Log.e(TAG, "PIN login failed: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "PIN login exception: ${e.message}")
            Result.failure(Exception("Connection error: ${e.message}"))
        }
    }

    /**
     * Never returns a failure. Any unsuccessful reply or exception yields "password", and only a
     * successful reply writes the mode into prefs.
     */
    suspend fun getAuthMode(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = api.getAuthMode()
            if (response.isSuccessful && response.body()?.success == true) {
                val mode = response.body()?.authMode ?: "password"
                prefs.setAuthMode(mode)
                Result.success(mode)
            } else {
                Result.success("password") // Default to password mode
            }
        } catch (e: Exception) {
            Log.e(TAG, "getAuthMode exception: ${e.message}")
            Result.success("password") // Default to password mode on error
        }
    }

    /**
     * The logout response is not inspected; the logged-in flag is cleared whenever the call
     * returns without throwing. If it throws, the flag stays as it was and the original exception
     * is returned.
     */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            api.logout()
            prefs.setLoggedIn(false)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Only this branch and the 401 branch change state; a 401 clears the logged-in flag so the app
     * treats the session as ended.
     */
    suspend fun testConnection(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val response = api.testConnection()
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else if (response.code() == 401) {
                // Session expired
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else {
                Result.failure(Exception("Connection test failed"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Connection error: ${e.message}"))
        }
    }

    // ==================== NOTIFICATIONS ====================

    suspend fun getNotifications(): Result<NotificationsWithStats> = withContext(Dispatchers.IO) {
        // Success here depends only on the HTTP status, not on a success field. A 2xx reply with
        // no body gives an empty list and null stats rather than a failure.
        try {
            Log.d(TAG, "Fetching notifications")
            val response = api.getNotifications()
            if (response.isSuccessful) {
                val body = response.body()
                val notifications = body?.notifications ?: emptyList()
                val stats = body?.stats
                Log.d(TAG, "Got ${notifications.size} notifications, stats: $stats")
                Result.success(NotificationsWithStats(notifications, stats))
            } else if (response.code() == 401) {
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else {
                Result.failure(Exception("Failed to fetch notifications"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching notifications: ${e.message}")
            Result.failure(Exception("Error: ${e.message}"))
        }
    }

    /**
     * Same status-only rule as notifications: a missing history list becomes an empty list.
     */
    suspend fun getHistory(): Result<List<ServiceCall>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getHistory()
            if (response.isSuccessful) {
                Result.success(response.body()?.history ?: emptyList())
            } else if (response.code() == 401) {
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else {
                Result.failure(Exception("Failed to fetch history"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Error: ${e.message}"))
        }
    }

    /**
     * Returns an empty list when the body or its messages field is missing on a 2xx reply.
     */
    suspend fun getMessages(): Result<List<Message>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching messages")
            val response = api.getMessages()
            if (response.isSuccessful) {
                val messages = response.body()?.messages ?: emptyList()
                Log.d(TAG, "Got ${messages.size} messages")
                Result.success(messages)
            } else if (response.code() == 401) {
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else {
                Result.failure(Exception("Failed to fetch messages"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching messages: ${e.message}")
            Result.failure(Exception("Error: ${e.message}"))
        }
    }

    /**
     * Unlike the fetch calls, a delete counts only when the body also reports success=true.
     */
    suspend fun deleteMessage(messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Deleting message: $messageId")
            val response = api.deleteMessage(messageId)
            if (response.isSuccessful && response.body()?.success == true) {
                Log.d(TAG, "Message deleted successfully")
                Result.success(Unit)
            } else if (response.code() == 401) {
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else {
                val error = response.body()?.error ?: "Failed to delete message"
                Log.e(TAG, "Delete message failed: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Delete message exception: ${e.message}")
            Result.failure(Exception("Error: ${e.message}"))
        }
    }

    suspend fun getTodos(): Result<List<TodoItem>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching todos")
            val response = api.getTodos()
            if (response.isSuccessful) {
                val todos = response.body()?.todos ?: emptyList()
                Log.d(TAG, "Got ${todos.size} todos")
                Result.success(todos)
            } else if (response.code() == 401) {
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else {
                Result.failure(Exception("Failed to fetch todos"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching todos: ${e.message}")
            Result.failure(Exception("Error: ${e.message}"))
        }
    }

    suspend fun acknowledgeNotification(notificationId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val technicianName = prefs.getTechnicianName()
            Log.d(TAG, "Acknowledging notification: $notificationId by $technicianName")
            // Acknowledge and complete share one endpoint; acknowledge always sends empty notes.
            val response = api.acknowledgeNotification(notificationId, technicianName, "")
            if (response.isSuccessful && response.body()?.success == true) {
                Log.d(TAG, "Acknowledge successful")
                Result.success(Unit)
            } else if (response.code() == 401) {
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else {
                val error = response.body()?.error ?: "Failed to acknowledge"
                Log.e(TAG, "Acknowledge failed: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Acknowledge exception: ${e.message}")
            Result.failure(Exception("Error: ${e.message}"))
        }
    }

    suspend fun completeNotification(notificationId: String, notes: String? = null): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val technicianName = prefs.getTechnicianName()
            Log.d(TAG, "Completing notification: $notificationId by $technicianName with notes: $notes")
            // Null notes are sent as "", so completing without notes sends the same request as
            // acknowledging.
            val response = api.acknowledgeNotification(notificationId, technicianName, notes ?: "")
            if (response.isSuccessful && response.body()?.success == true) {
                Log.d(TAG, "Complete successful")
                Result.success(Unit)
            } else if (response.code() == 401) {
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else {
                val error = response.body()?.error ?: "Failed to complete"
                Log.e(TAG, "Complete failed: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Complete exception: ${e.message}")
            Result.failure(Exception("Error: ${e.message}"))
        }
    }

    /**
     * Sends from the fixed sender "service-bay" to "front-desk", signed with the stored technician
     * name.
     */
    suspend fun sendMessage(message: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val technicianName = prefs.getTechnicianName()
            Log.d(TAG, "=== SENDING MESSAGE ===")
            Log.d(TAG, "Message: $message")
            Log.d(TAG, "From: service-bay")
            Log.d(TAG, "To: front-desk")
            Log.d(TAG, "Sender: $technicianName")

            val response = api.sendMessage("service-bay", "front-desk", message, technicianName)

            Log.d(TAG, "Response code: ${response.code()}")
            Log.d(TAG, "Response successful: ${response.isSuccessful}")
            Log.d(TAG, "Response body: ${response.body()}")
            // The error body can be read only once, so it is kept for the failure message below
            val errorBody = response.errorBody()?.string()
            if (!response.isSuccessful) {
                Log.e(TAG, "Error body: $errorBody")
            }

            if (response.isSuccessful && response.body()?.success == true) {
                Log.d(TAG, "Message sent successfully!")
                Result.success(Unit)
            } else if (response.code() == 401) {
                Log.e(TAG, "Auth expired")
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else {
                // Failure text is chosen in order: the body's error field, then the raw error
                // body, then a fixed string. For example, a 500 whose error body is "oops" has no
                // parsed body and yields "oops". A 2xx reply with success=false and no error field
                // falls through to "Failed to send message".
                val error = response.body()?.error
                    ?: errorBody
                    ?: "Failed to send message"
                Log.e(TAG, "Send message failed: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Send message exception: ${e.message}", e)
            Result.failure(Exception("Error: ${e.message}"))
        }
    }

    suspend fun createTodo(task: String, priority: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val technicianName = prefs.getTechnicianName()
            Log.d(TAG, "=== CREATING TODO ===")
            Log.d(TAG, "Task: $task")
            Log.d(TAG, "Priority: $priority")
            Log.d(TAG, "Created by: $technicianName")

            val response = api.createTodo(task, priority, technicianName)

            Log.d(TAG, "Response code: ${response.code()}")
            Log.d(TAG, "Response message: ${response.message()}")
            Log.d(TAG, "Response body: ${response.body()}")
            // The error body can be read only once, so it is kept for the failure message below
            val errorBody = response.errorBody()?.string()
            if (!response.isSuccessful) {
                Log.e(TAG, "Error body: $errorBody")
                Log.e(TAG, "Response headers: ${response.headers()}")
            }

            if (response.isSuccessful && response.body()?.success == true) {
                Log.d(TAG, "Todo created successfully!")
                Result.success(Unit)
            } else if (response.code() == 401) {
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else if (response.code() == 403) {
                Log.e(TAG, "403 Forbidden - server blocking request")
                Result.failure(Exception("Server blocked request (403)"))
            } else {
                // Same three-step fallback as sendMessage: body error field, then raw error body,
                // then the fixed text.
                val error = response.body()?.error
                    ?: errorBody
                    ?: "Failed to create todo"
                Log.e(TAG, "Create todo failed: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Create todo exception: ${e.message}", e)
            Result.failure(Exception("Error: ${e.message}"))
        }
    }

    suspend fun completeTodo(todoId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = api.completeTodo(todoId)
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(Unit)
            } else if (response.code() == 401) {
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else {
                Result.failure(Exception("Failed to complete todo"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Error: ${e.message}"))
        }
    }

    // ==================== FCM ====================

    suspend fun registerFcmToken(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Build.MODEL is sent as the device label. Any 2xx counts as success, 401 gets no special
        // handling, and an exception is returned as-is rather than wrapped.
        try {
            val deviceName = Build.MODEL
            val response = api.registerFcmToken(token, deviceName)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to register token"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ==================== COMBINED POLL ====================

    /**
     * Fetches all data in a single request.
     * @param include Which data to fetch; defaults to "all"
     */
    suspend fun pollAll(include: String = "all"): Result<PollResponse> = withContext(Dispatchers.IO) {
        // One request returns every data set named by include, so callers can refresh several
        // screens in one round trip.
        try {
            val response = api.poll(include)
            if (response.isSuccessful) {
                val body = response.body()

                // Check if server returned success=false (auth failed)
                if (body?.success == false) {
                    prefs.setLoggedIn(false)
                    return@withContext Result.failure(AuthException("Session expired"))
                }

                // A 2xx reply with no body becomes a PollResponse with success=true and its other
                // fields at their defaults.
                Result.success(body ?: PollResponse(success = true))
            } else if (response.code() == 401) {
                // HTTP 401 = auth failed
                prefs.setLoggedIn(false)
                // Both auth-failure paths clear the same flag and return the same AuthException,
                // so callers handle them alike.
                Result.failure(AuthException("Session expired"))
            } else {
                Result.failure(Exception("Failed to poll data"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Error: ${e.message}"))
        }
    }

    // ==================== SERVICE CATEGORIES ====================

    suspend fun getServiceCategories(): Result<List<ServiceCategory>> = withContext(Dispatchers.IO) {
        // Categories require success=true in the body as well as a 2xx status, and a missing
        // categories list becomes empty.
        try {
            Log.d(TAG, "Fetching service categories")
            val response = api.getServiceCategories()
            if (response.isSuccessful && response.body()?.success == true) {
                val categories = response.body()?.categories ?: emptyList()
                Log.d(TAG, "Got ${categories.size} service categories")
                Result.success(categories)
            } else if (response.code() == 401) {
                prefs.setLoggedIn(false)
                Result.failure(AuthException("Session expired"))
            } else {
                val error = response.body()?.error ?: "Failed to fetch categories"
                Log.e(TAG, "Get categories failed: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Get categories exception: ${e.message}")
            Result.failure(Exception("Error: ${e.message}"))
        }
    }
}
