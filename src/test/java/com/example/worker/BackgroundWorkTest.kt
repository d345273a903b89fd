/*
 * Checks that network loss and return, reported through the single network callback the app
 * registers, schedule two unique works. The length of the outage decides which works get
 * scheduled. The test then runs those works through work-testing's driver and inspects their
 * outcome. reconnectAfter fakes an outage by backdating a stored preference between onLost and
 * onAvailable. run releases one enqueued work and waits until it finishes or is put back for a
 * retry.
 */
package com.example.worker

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.appContext
import com.example.data.local.AppDatabase
import com.example.launchApp
import com.example.notification.ConnectionStateTracker
import com.example.resetProcess
import com.example.siteDown
import com.example.startSite
import com.example.stub.WordPressStandIn
import com.example.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * The network callback that the app's start registers schedules the workers, which
 * WorkManager (work-testing's driver standing in for the scheduler) then runs.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private val context = appContext()
    private var site: WordPressStandIn? = null

    /**
     * A synchronous executor makes each released work run on the calling thread.
     */
    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun tearDown() {
        site?.close()
        resetProcess()
    }

    /**
     * Fetched anew on each use. single fails if the app registered no callback or more than one.
     */
    private val callback: ConnectivityManager.NetworkCallback
        get() = shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()

    private val network = ShadowNetwork.newInstance(1)

    private fun enqueued(name: String): List<WorkInfo> =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    /** Loses the network, stays offline for [minutes], then gets it back. */
    private fun reconnectAfter(minutes: Long) {
        callback.onLost(network)
        // Written between onLost and onAvailable, so onAvailable sees an outage of exactly the
        // given minutes. commit stores it synchronously before that call.
        context.getSharedPreferences("poyamag_prefs", Context.MODE_PRIVATE).edit()
            .putLong("offline_detected_time", System.currentTimeMillis() - minutes * 60_000).commit()
        callback.onAvailable(network)
    }

    /** Lets WorkManager run the unique work [name] now, and waits for its run to end. */
    private fun run(name: String): WorkInfo {
        val id = enqueued(name).single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setInitialDelayMet(id)
        driver.setAllConstraintsMet(id)
        var info = WorkManager.getInstance(context).getWorkInfoById(id).get()!!
        waitFor {
            info = WorkManager.getInstance(context).getWorkInfoById(id).get()!!
            // ENQUEUED after at least one attempt means the worker asked for a retry, so the wait
            // ends there too.
            info.state.isFinished || info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED
        }
        return info
    }

    @Test
    fun aReturnOnlineSchedulesTheNotificationAndAfterAnHourTheSyncToo() {
        reconnectAfter(59)
        // Losing the second of two networks leaves the device online.
        val wifi = ShadowNetwork.newInstance(2)
        callback.onAvailable(wifi)
        callback.onLost(wifi)
        assertTrue(ConnectionStateTracker.isOnline.value)
        val notification = enqueued("PoyamagDelayedOfflineNotification").single().id
        assertTrue(enqueued("PoyamagDelayedNewsScanning").isEmpty())

        callback.onAvailable(network)
        // Another onAvailable keeps the existing notification work, which has the same id, instead
        // of replacing it.
        assertEquals(notification, enqueued("PoyamagDelayedOfflineNotification").single().id)

        reconnectAfter(60)
        assertEquals(1, enqueued("PoyamagDelayedNewsScanning").size)
    }

    @Test
    fun theSyncFillsTheDatabaseAndTheNotificationOpensTheNewestPost() {
        site = startSite()
        reconnectAfter(90)

        assertEquals(WorkInfo.State.SUCCEEDED, run("PoyamagDelayedNewsScanning").state)
        val dao = AppDatabase.getDatabase(context).newsDao()
        runBlocking {
            assertEquals(4, dao.getAllCategoriesFlow().first().size)
            assertEquals(10, dao.getAllPostsFlow().first().size)
        }

        assertEquals(WorkInfo.State.SUCCEEDED, run("PoyamagDelayedOfflineNotification").state)
        val manager = context.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        // The notification's title is that of post 101, the newest post the sync stored.
        assertEquals("بودجه & مجلس", notification.extras.getString(Notification.EXTRA_TITLE))

        // Launching with the notification's own intent yields post 101's link and title as the
        // deep link.
        val viewModel = launchApp(shadowOf(notification.contentIntent).savedIntent)
        assertEquals("https://news.example/news/101/" to "بودجه & مجلس", viewModel.deepLinkPost.value)
    }

    @Test
    fun bothWorkersRetryWhenTheSiteIsUnreachable() {
        siteDown()
        reconnectAfter(90)

        // Both works end ENQUEUED after an attempt, which means each asked to retry rather than
        // fail.
        assertEquals(WorkInfo.State.ENQUEUED, run("PoyamagDelayedNewsScanning").state)
        assertEquals(WorkInfo.State.ENQUEUED, run("PoyamagDelayedOfflineNotification").state)
    }
}
