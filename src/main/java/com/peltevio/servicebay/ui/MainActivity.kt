package com.peltevio.servicebay.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peltevio.servicebay.R
import com.peltevio.servicebay.data.api.ApiClient
import com.peltevio.servicebay.data.model.ServiceCall
import com.peltevio.servicebay.data.preferences.PreferencesManager
import com.peltevio.servicebay.data.repository.BowlingRepository
import com.peltevio.servicebay.databinding.ActivityMainBinding
import com.peltevio.servicebay.ui.adapter.MessagesAdapter
import com.peltevio.servicebay.ui.adapter.NotificationsAdapter
import com.peltevio.servicebay.ui.adapter.TodosAdapter
import com.peltevio.servicebay.ui.helper.SwipeToDeleteCallback
import com.peltevio.servicebay.ui.viewmodel.MainViewModel
import com.peltevio.servicebay.util.SoundHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Main activity with four tabs: Active, History, Messages, and Todos.
 * Supports push-to-acknowledge, swipe-to-delete for messages, and emergency sounds.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned only after the server and login checks pass; on the early-return paths it stays
     * uninitialized, so nothing on those paths may read it.
     */
    private lateinit var binding: ActivityMainBinding
    private val viewModel: MainViewModel by viewModels()
    /**
     * Lazy, so the PreferencesManager is built on first access, which here is inside onCreate or
     * later, once the activity has a usable Context.
     */
    private val prefs by lazy { PreferencesManager(this) }

    /**
     * These three adapters are created in setupAdapters, and setupSwipeToDelete and setupUI read
     * them, so setupAdapters must run first.
     */
    private lateinit var notificationsAdapter: NotificationsAdapter
    private lateinit var messagesAdapter: MessagesAdapter
    private lateinit var todosAdapter: TodosAdapter
    private lateinit var soundHelper: SoundHelper

    private var currentTab = 0
    /**
     * Created once and attached to the list only while the Messages tab is shown; every other show
     * method detaches it by attaching to null.
     */
    private var messageSwipeHelper: ItemTouchHelper? = null

    /**
     * Registered as a property initializer, so the launcher exists before the activity is started,
     * as the Activity Result API requires. A grant goes on to register the FCM token; a denial
     * only shows a warning.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Toast.makeText(this, "Notifications enabled", Toast.LENGTH_SHORT).show()
            registerFcmToken()
        } else {
            Toast.makeText(this, "Notifications disabled - you may miss service calls", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Calling finish() inside onCreate skips onStart and onResume, so the early returns below
     * never reach the polling code or the uninitialized binding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if server is configured
        if (!ApiClient.isConfigured(this)) {
            startActivity(Intent(this, ServerSetupActivity::class.java))
            finish()
            return
        }

        // Check if logged in
        if (!prefs.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        soundHelper = SoundHelper(this)

        setSupportActionBar(binding.toolbar)

        // The order matters: the adapters must exist before the swipe callback and setupUI use
        // them, and the observers are attached after the list and tabs are wired.
        setupAdapters()
        setupSwipeToDelete()
        setupUI()
        setupObservers()
        // Both checks run on every creation, so their dialogs can appear again after the activity
        // is recreated.
        checkNotificationPermission()
        checkBatteryOptimization()

        // Handle notification intent
        handleNotificationIntent(intent)
    }

    /**
     * Runs when an existing instance receives a new intent, so a notification tap reaches the same
     * acknowledge logic as a fresh launch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Handle notification intent - auto-acknowledge if enabled.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        // A null intent or one without extras returns at once. A call is acknowledged only for a
        // non-empty notification_id while the auto-acknowledge preference is on; otherwise the
        // intent is ignored.
        val extras = intent?.extras ?: return
        val notificationId = extras.getString("notification_id")

        if (!notificationId.isNullOrEmpty()) {
            if (prefs.isAutoAcknowledgeEnabled()) {
                // Acknowledge immediately when opening from notification
                viewModel.acknowledgeNotification(notificationId)
            }
        }
    }

    private fun setupAdapters() {
        // The Active and History tabs both use this adapter. Acknowledging goes straight to the
        // view model, completing opens a notes dialog first, and the resolver turns a type into
        // its display name through the view model.
        notificationsAdapter = NotificationsAdapter(
            onAcknowledge = { notification ->
                viewModel.acknowledgeNotification(notification.id)
            },
            onComplete = { notification ->
                showCompleteDialog(notification)
            },
            serviceTypeNameResolver = { type ->
                viewModel.getServiceTypeName(type)
            }
        )

        messagesAdapter = MessagesAdapter(
            onDelete = { message ->
                viewModel.deleteMessage(message.id)
            }
        )

        todosAdapter = TodosAdapter(
            onComplete = { todo ->
                viewModel.completeTodo(todo.id.toInt())
            }
        )
    }

    private fun setupSwipeToDelete() {
        // The swiped row's adapter position is read when the swipe fires and used to find the
        // message, and the delete request goes out at once. The messageDeleted observer later
        // refreshes the list to match the result. The Undo action calls refreshMessages, which
        // reloads the list from the view model.
        val swipeCallback = object : SwipeToDeleteCallback(this) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.adapterPosition
                val message = messagesAdapter.getMessageAt(position)

                // Delete the message
                viewModel.deleteMessage(message.id)

                // Show undo option
                Snackbar.make(
                    binding.root,
                    "Message deleted",
                    Snackbar.LENGTH_LONG
                ).setAction("Undo") {
                    viewModel.refreshMessages()
                }.show()
            }
        }

        // Only built here; showMessages attaches it to the RecyclerView.
        messageSwipeHelper = ItemTouchHelper(swipeCallback)
    }

    private fun setupUI() {
        // Set location name
        supportActionBar?.title = prefs.getLocationName()

        // Recycler view
        binding.recyclerNotifications.apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = notificationsAdapter
        }

        // Swipe to refresh
        binding.swipeRefresh.setOnRefreshListener {
            // Maps the tab to its refresh call. The spinner is not stopped here; the isLoading
            // observer clears isRefreshing when loading ends.
            when (currentTab) {
                0 -> viewModel.refreshData()
                1 -> viewModel.refreshHistory()
                2 -> viewModel.refreshMessages()
                3 -> viewModel.refreshTodos()
            }
        }

        // Tab selection
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to 0. Selecting a tab starts a load of its data, and the
                // list changes only when that data's observer fires while currentTab matches.
                currentTab = tab?.position ?: 0
                when (currentTab) {
                    0 -> showActiveNotifications()
                    1 -> showHistory()
                    2 -> showMessages()
                    3 -> showTodos()
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // FAB for sending message or creating todo
        binding.fabSendMessage.setOnClickListener {
            // On tabs 0 and 1 the FAB is hidden by the show methods, so this branch only covers
            // taps that cannot normally happen.
            when (currentTab) {
                2 -> showSendMessageDialog()
                3 -> showCreateTodoDialog()
                else -> { /* FAB hidden on other tabs */ }
            }
        }

        // Long press on stats to test sound
        binding.statsText.setOnLongClickListener {
            // Plays priority 3, the value vibrate treats as emergency, as a sound test. Returning
            // true consumes the long click so no normal click follows.
            Toast.makeText(this, "Testing emergency sound...", Toast.LENGTH_SHORT).show()
            soundHelper.playNotificationSound(3) // Emergency test
            true
        }
    }

    private fun setupObservers() {
        // Each observer uses the activity as its lifecycle owner, so it receives updates only
        // while the activity is started and is removed when the activity is destroyed.
        viewModel.isConnected.observe(this) { connected ->
            binding.connectionStatus.text = if (connected) "\uD83D\uDFE2 Connected" else "\uD83D\uDD34 Disconnected"
            binding.connectionStatus.setTextColor(
                ContextCompat.getColor(this, if (connected) R.color.status_connected else R.color.status_disconnected)
            )
        }

        viewModel.isLoading.observe(this) { loading ->
            binding.swipeRefresh.isRefreshing = loading
        }

        // updateStats runs on every change, even on other tabs, because the Active count in the
        // stats line is computed from this list.
        viewModel.notifications.observe(this) { notifications ->
            if (currentTab == 0) {
                notificationsAdapter.submitList(notifications)
                updateEmptyState(notifications.isEmpty(), "No active service calls")
            }
            updateStats()
        }

        // History reuses notificationsAdapter, so it only submits while tab 1 is selected, to
        // avoid replacing the active list.
        viewModel.history.observe(this) { history ->
            if (currentTab == 1) {
                notificationsAdapter.submitList(history)
                updateEmptyState(history.isEmpty(), "No history")
            }
        }

        viewModel.messages.observe(this) { messages ->
            if (currentTab == 2) {
                messagesAdapter.submitList(messages)
                updateEmptyState(messages.isEmpty(), "No messages")
            }
        }

        viewModel.todos.observe(this) { todos ->
            if (currentTab == 3) {
                todosAdapter.submitList(todos)
                updateEmptyState(todos.isEmpty(), "No todos")
            }
        }

        viewModel.stats.observe(this) {
            updateStats()
        }

        viewModel.locationName.observe(this) { name ->
            supportActionBar?.title = name
        }

        // Only a non-null error shows a Snackbar. Dismiss clears the error in the view model, so a
        // later re-delivery sees null and shows nothing.
        viewModel.error.observe(this) { error ->
            error?.let {
                Snackbar.make(binding.root, it, Snackbar.LENGTH_LONG)
                    .setAction("Dismiss") { viewModel.clearError() }
                    .show()
            }
        }

        // A true value logs out at once, with no confirmation dialog.
        viewModel.authExpired.observe(this) { expired ->
            if (expired) {
                Toast.makeText(this, "Session expired. Please log in again.", Toast.LENGTH_LONG).show()
                logout()
            }
        }

        // Treated as a one-shot event: after the alert the value is cleared, so an observer that
        // runs again, for example after recreation, gets null and does not replay the alert.
        viewModel.newNotification.observe(this) { notification ->
            notification?.let {
                Log.d(TAG, "New notification observed: Lane ${it.lane}, Priority ${it.priority}")
                showNewNotificationAlert(it)
                viewModel.clearNewNotification()
            }
        }

        // Three states: true means sent, false means failed and null means idle. Both outcomes
        // reset the value to null, and only success reloads the message list.
        viewModel.messageSent.observe(this) { sent ->
            if (sent == true) {
                Toast.makeText(this, "Message sent!", Toast.LENGTH_SHORT).show()
                viewModel.clearMessageSent()
                viewModel.refreshMessages()
            } else if (sent == false) {
                Toast.makeText(this, "Failed to send message", Toast.LENGTH_SHORT).show()
                viewModel.clearMessageSent()
            }
        }

        viewModel.todoCreated.observe(this) { created ->
            if (created == true) {
                Toast.makeText(this, "Todo created!", Toast.LENGTH_SHORT).show()
                viewModel.clearTodoCreated()
                viewModel.refreshTodos()
            } else if (created == false) {
                Toast.makeText(this, "Failed to create todo", Toast.LENGTH_SHORT).show()
                viewModel.clearTodoCreated()
            }
        }

        // The list is refreshed on failure too, so a row that was swiped away but not deleted
        // comes back.
        viewModel.messageDeleted.observe(this) { deleted ->
            if (deleted == true) {
                viewModel.clearMessageDeleted()
                viewModel.refreshMessages()
            } else if (deleted == false) {
                Toast.makeText(this, "Failed to delete message", Toast.LENGTH_SHORT).show()
                viewModel.clearMessageDeleted()
                viewModel.refreshMessages()
            }
        }
    }

    /**
     * One shared empty-state TextView serves every tab; its text is set even when it ends up
     * hidden.
     */
    private fun updateEmptyState(isEmpty: Boolean, message: String) {
        binding.emptyState.text = message
        binding.emptyState.visibility = if (isEmpty) View.VISIBLE else View.GONE
        binding.recyclerNotifications.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    /**
     * Active is pending plus acknowledged from the live list: 3 pending and 2 acknowledged show
     * "Active: 5". Today and Completed come from stats and show 0 until stats arrive.
     */
    private fun updateStats() {
        val stats = viewModel.stats.value
        val notifications = viewModel.notifications.value ?: emptyList()
        val pendingCount = notifications.count { it.isPending() }
        val acknowledgedCount = notifications.count { it.isAcknowledged() }

        binding.statsText.text = "Active: ${pendingCount + acknowledgedCount} | " +
                "Today: ${stats?.totalToday ?: 0} | " +
                "Completed: ${stats?.acknowledgedToday ?: 0}"
    }

    /**
     * Because Active and History share notificationsAdapter, switching between them keeps showing
     * the previous tab's rows until the matching observer submits a new list.
     */
    private fun showActiveNotifications() {
        binding.fabSendMessage.hide()
        messageSwipeHelper?.attachToRecyclerView(null)
        binding.recyclerNotifications.adapter = notificationsAdapter
        viewModel.refreshData()
    }

    private fun showHistory() {
        binding.fabSendMessage.hide()
        messageSwipeHelper?.attachToRecyclerView(null)
        binding.recyclerNotifications.adapter = notificationsAdapter
        viewModel.refreshHistory()
    }

    /**
     * The swipe helper is attached only here, so swipe-to-delete works on message rows and nowhere
     * else.
     */
    private fun showMessages() {
        binding.fabSendMessage.show()
        binding.fabSendMessage.setImageResource(android.R.drawable.ic_dialog_email) // Email icon
        binding.recyclerNotifications.adapter = messagesAdapter
        // Enable swipe to delete for messages
        messageSwipeHelper?.attachToRecyclerView(binding.recyclerNotifications)
        viewModel.refreshMessages()
    }

    private fun showTodos() {
        binding.fabSendMessage.show()
        binding.fabSendMessage.setImageResource(android.R.drawable.ic_input_add) // Plus icon
        messageSwipeHelper?.attachToRecyclerView(null)
        binding.recyclerNotifications.adapter = todosAdapter
        viewModel.refreshTodos()
    }

    /**
     * Notes are trimmed, and an empty result is sent as null rather than as an empty string.
     */
    private fun showCompleteDialog(notification: ServiceCall) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_complete_call, null)
        val notesInput = dialogView.findViewById<TextInputEditText>(R.id.notesInput)
        val notesLayout = dialogView.findViewById<TextInputLayout>(R.id.notesLayout)
        val laneInfo = dialogView.findViewById<android.widget.TextView>(R.id.laneInfo)
        val serviceType = dialogView.findViewById<android.widget.TextView>(R.id.serviceType)

        laneInfo.text = "Lane ${notification.lane}"
        serviceType.text = viewModel.getServiceTypeName(notification.type)

        MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog_Rounded)
            .setTitle("Complete Service Call")
            .setView(dialogView)
            .setPositiveButton("Complete") { _, _ ->
                val notes = notesInput.text.toString().trim()
                // Completion goes through the view model; this dialog does not update the list
                // itself.
                viewModel.completeNotification(notification.id, notes.ifEmpty { null })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showSendMessageDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_send_message, null)
        val messageInput = dialogView.findViewById<TextInputEditText>(R.id.messageInput)

        MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog_Rounded)
            .setTitle("Send Message to Front Desk")
            .setView(dialogView)
            .setPositiveButton("Send") { _, _ ->
                val message = messageInput.text.toString().trim()
                // The positive button closes the dialog either way, so a blank entry only shows a
                // toast and the empty dialog is gone.
                if (message.isNotBlank()) {
                    viewModel.sendMessage(message)
                } else {
                    Toast.makeText(this, "Please enter a message", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showCreateTodoDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_create_todo, null)
        val taskInput = dialogView.findViewById<TextInputEditText>(R.id.taskInput)
        val prioritySpinner = dialogView.findViewById<Spinner>(R.id.prioritySpinner)

        // Setup priority spinner
        val priorities = arrayOf("Low", "Medium", "High")
        // The display labels match the spinner positions decoded in the Create handler below, so
        // the two must stay in the same order.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, priorities)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        prioritySpinner.adapter = adapter
        prioritySpinner.setSelection(1) // Default to Medium

        MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog_Rounded)
            .setTitle("Create Todo")
            .setView(dialogView)
            .setPositiveButton("Create") { _, _ ->
                val task = taskInput.text.toString().trim()
                if (task.isNotBlank()) {
                    // Position 0 maps to "low" and 2 to "high". The else branch covers 1 and any
                    // other position, so an unexpected selection becomes "medium".
                    val priority = when (prioritySpinner.selectedItemPosition) {
                        0 -> "low"
                        2 -> "high"
                        else -> "medium"
                    }
                    viewModel.createTodo(task, priority)
                } else {
                    Toast.makeText(this, "Please enter a task", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The priority-based sound always plays; vibration needs the preference. An emergency opens a
     * non-cancelable dialog whose Acknowledge button also stops the sound. Other calls get a
     * Snackbar whose View action selects tab 0.
     */
    private fun showNewNotificationAlert(notification: ServiceCall) {
        Log.d(TAG, "showNewNotificationAlert: Lane ${notification.lane}, Priority ${notification.priority}")

        // Play sound based on priority
        soundHelper.playNotificationSound(notification.priority)

        // Vibrate if enabled
        if (prefs.isVibrationEnabled()) {
            vibrate(notification.priority)
        }

        val serviceType = viewModel.getServiceTypeName(notification.type)

        // For emergency, show a more prominent alert
        if (notification.isEmergency()) {
            MaterialAlertDialogBuilder(this)
                .setTitle("EMERGENCY - Lane ${notification.lane}")
                .setMessage("$serviceType\n\n${notification.notes ?: "Immediate attention required!"}")
                .setPositiveButton("Acknowledge") { _, _ ->
                    viewModel.acknowledgeNotification(notification.id)
                    soundHelper.stopSound()
                }
                .setCancelable(false)
                .show()
        } else {
            // Regular notification - show snackbar
            Snackbar.make(
                binding.root,
                "New: Lane ${notification.lane} - $serviceType",
                Snackbar.LENGTH_LONG
            ).setAction("View") {
                // If tab 0 is already selected, this reselects it, which goes to the empty
                // onTabReselected and triggers no refresh.
                binding.tabLayout.selectTab(binding.tabLayout.getTabAt(0))
            }.show()
        }
    }

    /**
     * Each pattern holds an initial delay followed by alternating on and off durations in
     * milliseconds, and repeat -1 plays it once. Priority 3 gives three 500 ms pulses with 200 ms
     * gaps, 1900 ms in all. Priority 2 gives 300+100+300, 700 ms. Anything else gives 200+100+200,
     * 500 ms.
     */
    private fun vibrate(priority: Int) {
        val pattern = when (priority) {
            3 -> longArrayOf(0, 500, 200, 500, 200, 500) // Emergency - strong pulses
            2 -> longArrayOf(0, 300, 100, 300)          // Urgent - double pulse
            else -> longArrayOf(0, 200, 100, 200)       // Normal - short double
        }

        // From API 31 the vibrator is reached through VibratorManager; older releases use the
        // Vibrator service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = ContextCompat.getSystemService(this, VibratorManager::class.java)
            vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            val vibrator = ContextCompat.getSystemService(this, Vibrator::class.java)
            @Suppress("DEPRECATION")
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
    }

    private fun checkNotificationPermission() {
        // From API 33 posting notifications needs a runtime grant. It checks for an existing grant
        // first, then shows a rationale dialog, and otherwise requests directly. On older releases
        // the token is registered without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when {
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED -> {
                    registerFcmToken()
                }
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) -> {
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Enable Notifications")
                        .setMessage("Notifications are required to receive service call alerts.")
                        .setPositiveButton("Enable") { _, _ ->
                            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        .setNegativeButton("Not Now", null)
                        .show()
                }
                else -> {
                    requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            registerFcmToken()
        }
    }

    private fun checkBatteryOptimization() {
        // The dialog appears on every creation while the app is not exempt. "Later" does nothing,
        // so it comes back next time.
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            // Show dialog explaining why we need to disable battery optimization
            MaterialAlertDialogBuilder(this)
                .setTitle("Disable Battery Optimization")
                .setMessage("To receive notifications when your phone is locked or the app is closed, Bowling Chatter needs to be excluded from battery optimization.\n\nTap \"Allow\" on the next screen.")
                .setPositiveButton("Open Settings") { _, _ ->
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        // The package: URI tells the system settings screen which app the
                        // exemption request is for.
                        data = Uri.parse("package:$packageName")
                    }
                    startActivity(intent)
                }
                .setNegativeButton("Later", null)
                .show()
        }
    }

    private fun registerFcmToken() {
        // The token is fetched asynchronously. A failed task is ignored, and a successful one is
        // registered on the IO dispatcher through a new BowlingRepository.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                CoroutineScope(Dispatchers.IO).launch {
                    BowlingRepository(this@MainActivity).registerFcmToken(token)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Refresh always reloads the active calls, whatever tab is shown. Handled items return true;
     * unknown ones go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> viewModel.refreshData()
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_logout -> showLogoutConfirmation()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showLogoutConfirmation() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Logout")
            .setMessage("Are you sure you want to log out?")
            .setPositiveButton("Logout") { _, _ ->
                logout()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The server logout is started in the background, and cookies and stored login data are
     * cleared right away without waiting for it. finish() then removes this screen so Back cannot
     * return to it.
     */
    private fun logout() {
        CoroutineScope(Dispatchers.IO).launch {
            BowlingRepository(this@MainActivity).logout()
        }
        ApiClient.clearCookies()
        prefs.clearLoginData()

        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * Every resume reloads all data and starts polling; onPause stops polling, so it runs only
     * while the activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refreshAllData()
        viewModel.startPolling()
    }

    override fun onPause() {
        super.onPause()
        viewModel.stopPolling()
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
