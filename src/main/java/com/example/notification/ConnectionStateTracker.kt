package com.example.notification

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.example.worker.DelayedNotificationWorker
import com.example.worker.NewsUpdateWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reactive connection tracking service.
 * Monitors network availability, keeps the online state in shared preferences,
 * and handles transition events:
 *  - When returning online, always schedules a 5-minute delayed notification.
 *  - If the device was offline for at least 60 minutes, also schedules a 5-minute delayed sync.
 */
object ConnectionStateTracker {

    private const val PREFS_NAME = "poyamag_prefs"
    private const val KEY_LAST_ONLINE = "last_time_seen_online"
    private const val KEY_IS_ONLINE = "is_currently_online"
    private const val KEY_OFFLINE_DETECTED = "offline_detected_time"

    // Offline time after which a delayed sync is scheduled (60 minutes)
    private const val OFFLINE_THRESHOLD_MS = 60L * 60 * 1000

    private val _isOnline = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /**
     * This flag is not synchronized, so concurrent first calls could both register callbacks.
     */
    private var isInitialized = false

    /**
     * Activate real-time listeners.
     */
    fun init(context: Context) {
        if (isInitialized) return
        // The flag is set before any failure, so a failed init is never retried.
        isInitialized = true

        val appContext = context.applicationContext
        try {
            val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager == null) {
                Log.e("ConnectionStateTracker", "ConnectivityManager is null")
                return
            }

            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // Initial check state
            val isInitiallyOnline = isNetworkConnected(connectivityManager)
            _isOnline.value = isInitiallyOnline
            // Seeding the stored flag here makes later callbacks compare against the real startup
            // state rather than the default of true.
            prefs.edit().putBoolean(KEY_IS_ONLINE, isInitiallyOnline).apply()

            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // The callback is never unregistered and keeps appContext, so it lives for the whole
            // process.
            connectivityManager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                private val availableNetworks = mutableSetOf<Network>()

                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    availableNetworks.add(network)
                    _isOnline.value = true
                    // The flow is updated before the transition check, and the check reads the
                    // persisted flag, not the flow.
                    handleNetworkAvailable(appContext)
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    // Another network with internet that is still up keeps the state online.
                    availableNetworks.remove(network)
                    if (availableNetworks.isNotEmpty()) return
                    _isOnline.value = false
                    handleNetworkLost(appContext)
                }
            })
        } catch (e: Exception) {
            Log.e("ConnectionStateTracker", "Failed to initialize ConnectionStateTracker safely", e)
        }
    }

    /**
     * Records that the device was just seen online: stores the current time,
     * clears the disconnect timestamp and marks the state as online.
     */
    fun recordSuccessOnline(context: Context) {
        // This also clears the disconnect timestamp, so a later reconnect measures from the
        // last-online time.
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(KEY_LAST_ONLINE, System.currentTimeMillis())
            .remove(KEY_OFFLINE_DETECTED)
            .putBoolean(KEY_IS_ONLINE, true)
            .apply()
    }

    /**
     * Handles transition to online mode.
     */
    private fun handleNetworkAvailable(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key defaults to online, so a first onAvailable schedules nothing.
        val wasOnline = prefs.getBoolean(KEY_IS_ONLINE, true)

        if (!wasOnline) {
            val nowTime = System.currentTimeMillis()
            // Calculate offline duration. Fall back to the last-online timestamp if the disconnect timestamp is missing
            val disconnectTime = prefs.getLong(KEY_OFFLINE_DETECTED, 0L)
            val lastOnlineTime = prefs.getLong(KEY_LAST_ONLINE, 0L)
            // The disconnect time wins over the last-online time; with neither stored, the
            // duration is 0 and no sync is scheduled.
            val offlineDuration = if (disconnectTime > 0L) {
                nowTime - disconnectTime
            } else if (lastOnlineTime > 0L) {
                nowTime - lastOnlineTime
            } else {
                0L
            }

            // The duration is logged in whole seconds; 3,725,000 ms shows as 3725s.
            Log.d("ConnectionStateTracker", "Network restored. Offline duration: ${offlineDuration / 1000}s")

            // Always schedule the 5-minute delayed notification
            scheduleFiveMinuteDelayedNotification(context)

            // Check if offline duration reached OFFLINE_THRESHOLD_MS (60 minutes)
            if (offlineDuration >= OFFLINE_THRESHOLD_MS) {
                // Schedule a news sync in 5 minutes
                scheduleFiveMinuteDelayedSync(context)
            }

            // Update state flags
            prefs.edit()
                .putBoolean(KEY_IS_ONLINE, true)
                .putLong(KEY_LAST_ONLINE, nowTime)
                .remove(KEY_OFFLINE_DETECTED)
                .apply()
        } else {
            // This repeats the online flag so the stored state is kept even when the device was
            // already online.
            prefs.edit().putBoolean(KEY_IS_ONLINE, true).apply()
        }
    }

    /**
     * Handles transition from online to offline mode.
     */
    private fun handleNetworkLost(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val wasOnline = prefs.getBoolean(KEY_IS_ONLINE, true)

        // The disconnect time is recorded only on the first loss, so repeated onLost calls keep
        // the earliest timestamp.
        if (wasOnline) {
            prefs.edit()
                .putBoolean(KEY_IS_ONLINE, false)
                .putLong(KEY_OFFLINE_DETECTED, System.currentTimeMillis())
                .apply()
            Log.d("ConnectionStateTracker", "Network lost. Registered disconnect timestamp.")
        }
    }

    /**
     * Schedules a single run of NewsUpdateWorker after a 5-minute delay.
     */
    private fun scheduleFiveMinuteDelayedSync(context: Context) {
        try {
            val workConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val delayedRequest = OneTimeWorkRequestBuilder<NewsUpdateWorker>()
                .setConstraints(workConstraints)
                .setInitialDelay(5, TimeUnit.MINUTES)
                .build()

            // REPLACE resets the 5-minute delay on each reconnect, so quick reconnects run the
            // work once, 5 minutes after the last one.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "PoyamagDelayedNewsScanning",
                ExistingWorkPolicy.REPLACE,
                delayedRequest
            )
            Log.d("ConnectionStateTracker", "Enqueued 5-minute delayed sync worker successfully.")
        } catch (e: Exception) {
            Log.e("ConnectionStateTracker", "Failed to schedule five minute delayed sync", e)
        }
    }

    /**
     * Schedules a single run of DelayedNotificationWorker after a 5-minute delay.
     */
    private fun scheduleFiveMinuteDelayedNotification(context: Context) {
        try {
            val workConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val delayedRequest = OneTimeWorkRequestBuilder<DelayedNotificationWorker>()
                .setConstraints(workConstraints)
                .setInitialDelay(5, TimeUnit.MINUTES)
                .build()

            // This unique name is separate from the sync work, so replacing one job never cancels
            // the other.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "PoyamagDelayedOfflineNotification",
                ExistingWorkPolicy.REPLACE,
                delayedRequest
            )
            Log.d("ConnectionStateTracker", "Enqueued 5-minute delayed offline notification successfully.")
        } catch (e: Exception) {
            Log.e("ConnectionStateTracker", "Failed to schedule five minute delayed notification", e)
        }
    }

    private fun isNetworkConnected(connectivityManager: ConnectivityManager): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        // Only the INTERNET capability is checked, not whether the network is validated.
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
