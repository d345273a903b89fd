/*
 * Builds a repository on the shared database, then fetches the categories before page 1 of the
 * posts.
 */
package com.example.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.data.local.AppDatabase
import com.example.data.remote.WordPressApiService
import com.example.data.repository.NewsRepository

/**
 * Background sync: fetches the categories and page 1 of all posts into the database, as
 * NewsViewModel.refreshFeedSilently does.
 */
class NewsUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = NewsRepository(
            WordPressApiService.create(),
            AppDatabase.getDatabase(applicationContext).newsDao()
        )
        // Any exception from either fetch asks WorkManager to retry; if the categories fetch
        // fails, the posts are not fetched in that run.
        return try {
            repository.fetchCategories()
            repository.fetchPostsPage(1, null, false)
            Result.success()
        } catch (e: Exception) {
            Log.e("NewsUpdateWorker", "Background sync failed", e)
            // Returning retry rather than failure keeps the work scheduled for another attempt.
            Result.retry()
        }
    }
}
