/*
 * Builds its own repository from the shared database and a new API service, and fetches page 1
 * through it. It turns the first returned post into one notification whose tap intent carries that
 * post's link and title to MainActivity.
 */
package com.example.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.data.local.AppDatabase
import com.example.data.remote.WordPressApiService
import com.example.data.repository.NewsRepository
import com.example.ui.MainActivity

/**
 * Runs after the device comes back online: fetches page 1 of all posts and notifies the newest
 * one. Tapping the notification opens MainActivity on that post.
 */
class DelayedNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = NewsRepository(
            WordPressApiService.create(),
            AppDatabase.getDatabase(applicationContext).newsDao()
        )
        // A failed fetch asks WorkManager to retry later instead of failing, and nothing is
        // notified.
        val posts = try {
            repository.fetchPostsPage(1, null, false)
        } catch (e: Exception) {
            Log.e("DelayedNotificationWorker", "Fetching the newest posts failed", e)
            return Result.retry()
        }
        // An empty page ends the work successfully with no notification.
        val newest = posts.firstOrNull() ?: return Result.success()

        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating the same channel id again on later runs does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "News", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val intent = Intent(applicationContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(MainActivity.EXTRA_POST_LINK, newest.link)
            .putExtra(MainActivity.EXTRA_POST_TITLE, newest.title)
        // Using the post id as the request code keeps pending intents for different posts apart,
        // and FLAG_UPDATE_CURRENT refreshes the extras when the same post is notified again.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, newest.id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(newest.title)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Because the id is fixed, each new notification replaces the previous one instead of
        // stacking.
        manager.notify(NOTIFICATION_ID, notification)
        return Result.success()
    }

    companion object {
        private const val CHANNEL_ID = "news_updates"
        private const val NOTIFICATION_ID = 1001
    }
}
