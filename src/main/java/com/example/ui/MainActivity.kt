package com.example.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.example.ui.viewmodel.NewsViewModel

/**
 * The app's entry. The screens are not part of this code; the activity obtains NewsViewModel and
 * hands it the post that its starting intent names (the notification's tap).
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this)[NewsViewModel::class.java]
        // On a plain launch both extras are null and are passed on as null; this runs on every
        // creation, recreation included, with the same intent.
        viewModel.handleDeepLink(intent.getStringExtra(EXTRA_POST_LINK), intent.getStringExtra(EXTRA_POST_TITLE))
    }

    companion object {
        /**
         * DelayedNotificationWorker puts its extras under these keys; both sides must use the same
         * names.
         */
        const val EXTRA_POST_LINK = "post_link"
        const val EXTRA_POST_TITLE = "post_title"
    }
}
