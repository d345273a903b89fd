/*
 * The README's start command: Robolectric, this build's Android host, launches MainActivity against
 * the WordPress stand-in, as a phone's launcher would, and prints what the app holds once the
 * splash ends. Run as `mvn -q test -Dtest=AppStart`; -Dwordpress.stub.data=FILE starts it on other data.
 */
package com.example.stub

import com.example.launchApp
import com.example.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        WordPressStandIn().use { site ->
            System.setProperty("wordpress.baseUrl", site.baseUrl)
            val app = launchApp()
            waitFor { !app.isSplashLoading.value && (app.posts.value.isNotEmpty() || app.errorMessage.value != null) }
            println("isSplashLoading: ${app.isSplashLoading.value}")
            println("errorMessage: ${app.errorMessage.value}")
            println("categories: " + app.categories.value.joinToString { "${it.id} ${it.name}" })
            app.posts.value.forEach { post ->
                println("post ${post.id} | ${post.title} | ${post.categoryName} | ${post.dateStr} | ${post.featuredImageUrl}")
            }
        }
    }
}
