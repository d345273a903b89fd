package com.example

import android.app.Application
import androidx.work.Configuration
import com.example.notification.ConnectionStateTracker

/**
 * Starts connection tracking and hands WorkManager its configuration, so WorkManager starts on
 * demand with its default worker factory.
 */
class NewsApplication : Application(), Configuration.Provider {
    /**
     * WorkManager reads this on first use, because the Application implements
     * Configuration.Provider.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity in this process is created.
        ConnectionStateTracker.init(this)
    }
}
