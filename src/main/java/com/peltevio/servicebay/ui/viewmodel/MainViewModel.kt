package com.peltevio.servicebay.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.peltevio.servicebay.data.model.Message
import com.peltevio.servicebay.data.model.ServiceCall
import com.peltevio.servicebay.data.model.ServiceCategory
import com.peltevio.servicebay.data.model.Stats
import com.peltevio.servicebay.data.model.TodoItem
import com.peltevio.servicebay.data.repository.AuthException
import com.peltevio.servicebay.data.repository.BowlingRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "MainViewModel"
        /**
         * Milliseconds; the loop waits before each poll, so the first background poll runs ten
         * seconds after startPolling, and the init refresh covers the immediate load.
         */
        private const val POLL_INTERVAL = 10000L // 10 seconds
    }

    private val repository = BowlingRepository(application)
    /**
     * Holds the one polling loop; startPolling cancels whatever job is stored here before
     * launching a new one, so repeated calls do not stack loops.
     */
    private var pollingJob: Job? = null

    // LiveData
    private val _messageDeleted = MutableLiveData<Boolean?>()
    /**
     * Tri-state: null means no pending result, true or false is the outcome of the last
     * deleteMessage, and clearMessageDeleted resets it.
     */
    val messageDeleted: LiveData<Boolean?> = _messageDeleted
    private val _notifications = MutableLiveData<List<ServiceCall>>(emptyList())
    val notifications: LiveData<List<ServiceCall>> = _notifications

    private val _history = MutableLiveData<List<ServiceCall>>(emptyList())
    val history: LiveData<List<ServiceCall>> = _history

    private val _messages = MutableLiveData<List<Message>>(emptyList())
    val messages: LiveData<List<Message>> = _messages

    private val _todos = MutableLiveData<List<TodoItem>>(emptyList())
    val todos: LiveData<List<TodoItem>> = _todos

    private val _stats = MutableLiveData<Stats?>()
    val stats: LiveData<Stats?> = _stats

    private val _isLoading = MutableLiveData<Boolean>(false)
    val isLoading: LiveData<Boolean> = _isLoading

    /**
     * Starts true and is changed only by pollAllData, so single-list refreshes and actions never
     * affect it.
     */
    private val _isConnected = MutableLiveData<Boolean>(true)
    val isConnected: LiveData<Boolean> = _isConnected

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _authExpired = MutableLiveData<Boolean>(false)
    /**
     * Set true on AuthException by most calls, but deleteMessage and loadServiceCategories never
     * set it; nothing in this class sets it back to false.
     */
    val authExpired: LiveData<Boolean> = _authExpired

    private val _locationName = MutableLiveData<String?>()
    val locationName: LiveData<String?> = _locationName

    // For notifying new notifications
    private val _newNotification = MutableLiveData<ServiceCall?>()
    val newNotification: LiveData<ServiceCall?> = _newNotification

    // For message sent confirmation
    private val _messageSent = MutableLiveData<Boolean?>()
    val messageSent: LiveData<Boolean?> = _messageSent

    // For todo created confirmation
    private val _todoCreated = MutableLiveData<Boolean?>()
    val todoCreated: LiveData<Boolean?> = _todoCreated

    // Service categories from server
    private val _serviceCategories = MutableLiveData<List<ServiceCategory>>(emptyList())
    val serviceCategories: LiveData<List<ServiceCategory>> = _serviceCategories

    // Track known notification IDs to detect new ones
    private val knownNotificationIds = mutableSetOf<String>()
    /**
     * The known-id set mirrors the ids from the last successful poll. isFirstLoad stops the
     * notifications already present at startup from being reported as new.
     */
    private var isFirstLoad = true

    /**
     * Both calls launch their own coroutines, so they run concurrently; polling is not started
     * here and has to be started with startPolling.
     */
    init {
        refreshAllData()
        loadServiceCategories()
    }

    fun startPolling() {
        Log.d(TAG, "Starting polling")
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // delay is cancellable, so stopPolling ends the loop while it waits rather than after
            // one more poll.
            while (isActive) {
                delay(POLL_INTERVAL)
                pollAllDataSilently()
            }
        }
    }

    /**
     * Only sets messageDeleted; the messages list is not re-fetched, and error and authExpired
     * stay untouched on failure.
     */
    fun deleteMessage(messageId: String) {
        viewModelScope.launch {
            repository.deleteMessage(messageId).fold(
                onSuccess = {
                    _messageDeleted.value = true
                },
                onFailure = {
                    _messageDeleted.value = false
                }
            )
        }
    }

    fun clearMessageDeleted() {
        _messageDeleted.value = null
    }

    fun stopPolling() {
        Log.d(TAG, "Stopping polling")
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * A failure is only logged, so serviceCategories keeps its previous value, initially empty,
     * and getServiceTypeName falls back to its fixed table.
     */
    fun loadServiceCategories() {
        viewModelScope.launch {
            repository.getServiceCategories().fold(
                onSuccess = { categories ->
                    _serviceCategories.value = categories
                    Log.d(TAG, "Loaded ${categories.size} service categories")
                },
                onFailure = { e ->
                    Log.e(TAG, "Failed to load service categories: ${e.message}")
                }
            )
        }
    }

    /**
     * Resolves a name in three steps: a loaded category with a matching categoryKey, then the
     * fixed table below, then the key reformatted.
     */
    fun getServiceTypeName(typeKey: String): String {
        // First try to get from loaded categories
        val categories = _serviceCategories.value
        if (!categories.isNullOrEmpty()) {
            categories.find { it.categoryKey == typeKey }?.let {
                return it.displayName
            }
        }

        // Fallback to hardcoded names for common types
        return when (typeKey) {
            "pin-jam" -> "Pin Jam"
            "sweep" -> "Sweep Required"
            "deadwood" -> "Deadwood Removal"
            "setup-pins" -> "Pin Setup"
            "ball-return-back" -> "Ball Return (Back)"
            "ball-return-front" -> "Ball Return (Front)"
            else -> {
                // Every hyphen becomes a space and only the first character is uppercased, e.g.
                // "ball-return-side" gives "Ball return side".
                typeKey.replace("-", " ").replaceFirstChar {
                    it.uppercase()
                }
            }
        }
    }

    fun refreshData() {
        refreshAllData()
    }

    /**
     * fold catches the failure case, so isLoading is cleared after both success and failure. The
     * flag spans the whole suspended round trip.
     */
    fun refreshAllData() {
        viewModelScope.launch {
            _isLoading.value = true
            pollAllData()
            _isLoading.value = false
        }
    }

    /**
     * Unlike refreshAllData, this never touches isLoading, so background polls show no loading
     * state.
     */
    private suspend fun pollAllDataSilently() {
        pollAllData()
    }

    private suspend fun pollAllData() {
        repository.pollAll().fold(
            onSuccess = { data ->
                _isConnected.value = true

                val notifications = data.notifications ?: emptyList()
                Log.d(TAG, "Poll: ${notifications.size} notifications")

                // Update stats from server
                data.stats?.let { serverStats ->
                    Log.d(TAG, "Stats: today=${serverStats.totalToday}, completed=${serverStats.acknowledgedToday}")
                    // Stats change only when the response carries them; a response without stats
                    // keeps the previous value.
                    _stats.postValue(serverStats)
                }

                // Check for new notifications BEFORE updating the list
                if (!isFirstLoad) {
                    // Runs before the known set is replaced. Example: known {a,b} and a poll
                    // returning [b,c] posts c, and the set becomes {b,c}. If a returns later, it
                    // counts as new again. When several new ids arrive together, each is posted,
                    // but postValue hands observers only the latest pending value.
                    notifications.forEach { notification ->
                        if (!knownNotificationIds.contains(notification.id)) {
                            Log.d(TAG, "NEW notification detected: ${notification.id} - Lane ${notification.lane}")
                            _newNotification.postValue(notification)
                        }
                    }
                }

                // Update known IDs
                knownNotificationIds.clear()
                knownNotificationIds.addAll(notifications.map { it.id })
                isFirstLoad = false

                _notifications.postValue(notifications)
                data.history?.let { _history.postValue(it) }
                data.messages?.let { _messages.postValue(it) }
                data.todos?.let { _todos.postValue(it) }
            },
            onFailure = { e ->
                Log.e(TAG, "Poll error: ${e.message}")
                _isConnected.value = false
                if (e is AuthException) {
                    // On failure the known ids and isFirstLoad stay as they were, so a failed
                    // first poll keeps new-notification detection off until a poll succeeds.
                    // authExpired and error are exclusive for one failure.
                    _authExpired.value = true
                } else {
                    _error.value = e.message
                }
            }
        )
    }

    /**
     * Same pattern as refreshMessages and refreshTodos: it fetches one list, assigns it directly,
     * and maps AuthException to authExpired and other failures to error.
     */
    fun refreshHistory() {
        viewModelScope.launch {
            _isLoading.value = true
            repository.getHistory().fold(
                onSuccess = { history ->
                    _history.value = history
                },
                onFailure = { e ->
                    if (e is AuthException) {
                        _authExpired.value = true
                    } else {
                        _error.value = e.message
                    }
                }
            )
            // Reached after both outcomes; overlapping refreshes share this one flag.
            _isLoading.value = false
        }
    }

    fun refreshMessages() {
        viewModelScope.launch {
            _isLoading.value = true
            repository.getMessages().fold(
                onSuccess = { messages ->
                    Log.d(TAG, "Refreshed messages: ${messages.size}")
                    _messages.value = messages
                },
                onFailure = { e ->
                    if (e is AuthException) {
                        _authExpired.value = true
                    } else {
                        _error.value = e.message
                    }
                }
            )
            _isLoading.value = false
        }
    }

    fun refreshTodos() {
        viewModelScope.launch {
            _isLoading.value = true
            repository.getTodos().fold(
                onSuccess = { todos ->
                    Log.d(TAG, "Refreshed todos: ${todos.size}")
                    _todos.value = todos
                },
                onFailure = { e ->
                    if (e is AuthException) {
                        _authExpired.value = true
                    } else {
                        _error.value = e.message
                    }
                }
            )
            _isLoading.value = false
        }
    }

    /**
     * On success it runs refreshData, a full poll that shows isLoading, so the acknowledged call's
     * new state comes from the server.
     */
    fun acknowledgeNotification(notificationId: String) {
        viewModelScope.launch {
            repository.acknowledgeNotification(notificationId).fold(
                onSuccess = {
                    refreshData()
                },
                onFailure = { e ->
                    if (e is AuthException) {
                        _authExpired.value = true
                    } else {
                        _error.value = e.message
                    }
                }
            )
        }
    }

    /**
     * notes may be null and is passed through as is. Success launches a full poll and a separate
     * history fetch, both of which set history.
     */
    fun completeNotification(notificationId: String, notes: String? = null) {
        viewModelScope.launch {
            repository.completeNotification(notificationId, notes).fold(
                onSuccess = {
                    refreshData()
                    refreshHistory()
                },
                onFailure = { e ->
                    if (e is AuthException) {
                        _authExpired.value = true
                    } else {
                        _error.value = e.message
                    }
                }
            )
        }
    }

    /**
     * On failure messageSent becomes false (and authExpired true for a lost session); error is
     * not set, unlike createTodo.
     */
    fun sendMessage(message: String) {
        // On success messageSent turns true before the message list is re-fetched; the refreshed
        // list arrives asynchronously afterwards.
        viewModelScope.launch {
            repository.sendMessage(message).fold(
                onSuccess = {
                    _messageSent.value = true
                    refreshMessages()
                },
                onFailure = { e ->
                    _messageSent.value = false
                    if (e is AuthException) {
                        _authExpired.value = true
                    }
                }
            )
        }
    }

    fun createTodo(task: String, priority: String) {
        viewModelScope.launch {
            repository.createTodo(task, priority).fold(
                onSuccess = {
                    _todoCreated.value = true
                    refreshTodos()
                },
                onFailure = { e ->
                    _todoCreated.value = false
                    if (e is AuthException) {
                        _authExpired.value = true
                    } else {
                        _error.value = e.message
                    }
                }
            )
        }
    }

    fun completeTodo(todoId: Int) {
        viewModelScope.launch {
            repository.completeTodo(todoId).fold(
                onSuccess = {
                    refreshTodos()
                },
                onFailure = { e ->
                    if (e is AuthException) {
                        _authExpired.value = true
                    } else {
                        _error.value = e.message
                    }
                }
            )
        }
    }

    /**
     * LiveData redelivers its last value to new observers, so these clear methods keep a handled
     * result from firing again, e.g. after the screen is recreated.
     */
    fun clearMessageSent() {
        _messageSent.value = null
    }

    fun clearTodoCreated() {
        _todoCreated.value = null
    }

    fun clearError() {
        _error.value = null
    }

    fun clearNewNotification() {
        _newNotification.value = null
    }

    /**
     * viewModelScope cancels its own jobs when the model is cleared; stopPolling also logs and
     * drops the job reference.
     */
    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }
}
