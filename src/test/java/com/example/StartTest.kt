/*
 * Robolectric tests that launch MainActivity against a local site server or an unreachable port,
 * then check what NewsViewModel ends up holding.
 */
package com.example

import com.example.stub.WordPressStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start, with and without the site. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Null until a test starts the server, so tearDown closes only a server that was started.
     */
    private var site: WordPressStandIn? = null

    @After
    fun tearDown() {
        site?.close()
        // Drops the database and the other singletons so the next test starts from an empty app.
        resetProcess()
    }

    @Test
    fun startLoadsCategoriesAndFirstPageFromTheSite() {
        site = startSite()
        val before = System.currentTimeMillis()
        val viewModel = launchApp()
        waitFor { !viewModel.isSplashLoading.value && viewModel.posts.value.size == 10 }

        assertNull(viewModel.errorMessage.value)
        assertEquals(listOf(1, 2, 3, 4), viewModel.categories.value.map { it.id })
        // The start must request the categories exactly once, with per_page=100.
        assertEquals(1, site!!.requests.count { it.contains("categories") && it.contains("per_page=100") })
        assertTrue(viewModel.lastUpdatedTime.value >= before)
        val prefs = appContext().getSharedPreferences("poyamag_prefs", 0)
        assertTrue(prefs.getLong("last_time_seen_online", 0) >= before)
    }

    @Test
    fun startWithoutTheSiteEndsTheSplashWithAMessage() {
        siteDown()
        val empty = launchApp()
        waitFor { !empty.isSplashLoading.value }
        assertEquals(
            "خطا در برقراری ارتباط با وب‌سایت. لطفاً اینترنت خود را بررسی کنید و مجدداً تلاش کنید.",
            empty.errorMessage.value
        )

        site = startSite()
        val online = launchApp()
        waitFor { !online.isSplashLoading.value && online.posts.value.size == 10 }
        // The database is not reset between launches within one test, so the third launch can fall
        // back on the ten posts stored by the second.
        site!!.close()
        siteDown()
        val cached = launchApp()
        waitFor { !cached.isSplashLoading.value && cached.posts.value.size == 10 }
        assertEquals("اتصال برقرار نشد. نمایش اطلاعات قبلی.", cached.errorMessage.value)
    }
}
