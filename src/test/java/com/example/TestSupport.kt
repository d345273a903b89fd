package com.example

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.lifecycleScope
import com.example.data.local.AppDatabase
import com.example.notification.ConnectionStateTracker
import com.example.stub.WordPressStandIn
import com.example.ui.MainActivity
import com.example.ui.viewmodel.NewsViewModel
import java.io.File
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's process-wide singletons outlive a Robolectric test: each test ends by dropping them, so
 * that the next test's Application starts the app afresh.
 */
fun resetProcess() {
    // Closes the open database before clearing the private INSTANCE, so the next getDatabase
    // builds a new one.
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
    // Deletes the file as well, so no posts carry over into the next test.
    appContext().deleteDatabase("news_database")
    // The default ViewModel factory keeps the first test's Application.
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    // Sets ConnectionStateTracker's isInitialized back to false before the next test's Application
    // calls init.
    ConnectionStateTracker::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }
        .set(ConnectionStateTracker, false)
}

/** Starts the WordPress stand-in on [data] and points the app at it. */
fun startSite(data: File = File("stubs/wordpress-data.json")): WordPressStandIn =
    WordPressStandIn(data).also { System.setProperty("wordpress.baseUrl", it.baseUrl) }

/** Points the app at a port where nothing listens. */
fun siteDown() {
    val closed = WordPressStandIn().apply { close() }
    System.setProperty("wordpress.baseUrl", closed.baseUrl)
}

/** Runs the main looper until [condition] holds, while the app's background threads work. */
fun waitFor(condition: () -> Boolean) {
    // Fails after 15 s; each pass idles the main looper so posted work runs, then sleeps 5 ms for
    // background threads.
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Launches MainActivity as Android does and returns its NewsViewModel, collected as a screen would. */
fun launchApp(intent: Intent? = null): NewsViewModel {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val viewModel = ViewModelProvider(activity)[NewsViewModel::class.java]
    // These collectors stand in for the screens observing posts and categories; they end with the
    // activity's lifecycle.
    activity.lifecycleScope.launch { viewModel.posts.collect {} }
    activity.lifecycleScope.launch { viewModel.categories.collect {} }
    return viewModel
}

fun appContext(): android.content.Context = RuntimeEnvironment.getApplication()
