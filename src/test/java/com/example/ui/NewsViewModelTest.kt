package com.example.ui

import android.content.Intent
import com.example.appContext
import com.example.data.local.AppDatabase
import com.example.data.remote.WordPressApiService
import com.example.data.repository.NewsRepository
import com.example.launchApp
import com.example.resetProcess
import com.example.startSite
import com.example.stub.WordPressStandIn
import com.example.ui.viewmodel.NewsViewModel
import com.example.waitFor
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** NewsViewModel's calls, made on the ViewModel that MainActivity obtains. */
@RunWith(RobolectricTestRunner::class)
class NewsViewModelTest {
    /**
     * An adapter for Any reads JSON into maps, lists, strings and doubles and writes them back, so
     * one instance both parses the fixture and writes the served file.
     */
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    /**
     * Starts empty: refreshTellsFirstLoadNewPostsOrNothingNewAndFailures launches before any
     * serve, so the first launch loads nothing.
     */
    private val data = File.createTempFile("wordpress", ".json")
    private val site: WordPressStandIn = startSite(data)

    /**
     * The fixture, read once per test as "posts" and "categories" lists. Tests copy from it and
     * never change it.
     */
    @Suppress("UNCHECKED_CAST")
    private val stubData = json.fromJson(File("stubs/wordpress-data.json").readText()) as Map<String, List<Any?>>

    /** Serves the stand-in's categories with [posts]; an absent file makes every request fail. */
    private fun serve(posts: List<Any?> = stubData["posts"]!!) =
        data.writeText(json.toJson(mapOf("categories" to stubData["categories"], "posts" to posts)))

    /**
     * Ten posts is a full first page of the fixture's newest posts, 101 to 110, so the wait ends
     * once the launch fetch has landed.
     */
    private fun started(): NewsViewModel {
        serve()
        return launchApp().also { app -> waitFor { !app.isSplashLoading.value && app.posts.value.size == 10 } }
    }

    /**
     * Reads the stored row from Room instead of the ViewModel. single fails the test if the id is
     * missing or appears twice.
     */
    private fun categoryImage(id: Int) = runBlocking {
        AppDatabase.getDatabase(appContext()).newsDao().getAllCategoriesFlow().first().single { it.id == id }.lastPostImageUrl
    }

    @After
    fun tearDown() {
        site.close()
        data.delete()
        resetProcess()
    }

    @Test
    fun theFeedIsNewestFirstWithCleanTextDatesImagesAndCategoryNames() {
        val posts = started().posts.value
        assertEquals((101..110).toList(), posts.map { it.id })
        assertEquals(
            listOf("بودجه & مجلس", "نرخ ارز امروز", "تیم ملی – پیروزی", "انتخابات \"شهر\"", "بازار سهام"),
            posts.take(5).map { it.title }
        )
        assertEquals("خلاصهٔ خبر 101 & بیشتر", posts[0].excerpt)
        assertEquals("۱۴۰۵/۰۹/۰۷ - ساعت ۰۸:۳۰", posts[0].dateStr)
        assertEquals(
            listOf("jetpack-1", "src-2", "fimg-3", "og-4", "content-5").map { "https://news.example/img/$it.jpg" },
            posts.take(5).map { it.featuredImageUrl }
        )
        assertTrue(posts[5].featuredImageUrl.startsWith("https://images.unsplash.com/"))
        assertEquals(listOf("سیاسی", "اقتصادی", "ورزشی"), posts.take(3).map { it.categoryName })
    }

    @Test
    fun aCategoryShowsOnlyItsPostsFetchedOnceInTenMinutes() {
        val app = started()
        val economy = app.categories.value.single { it.id == 2 }

        app.selectCategory(economy)
        // Category 2 gets post 111 from its own fetch, which is older than the first page of all
        // posts.
        waitFor { app.posts.value.map { it.id } == listOf(102, 105, 108, 111) }
        waitFor { app.categories.value.single { it.id == 2 }.lastPostImageUrl == "https://news.example/img/src-2.jpg" }
        app.selectCategory(null)
        // Eleven, not ten: post 111, stored by the category fetch, now also shows in the
        // unfiltered list.
        waitFor { app.posts.value.size == 11 }
        app.selectCategory(economy)
        waitFor { app.posts.value.size == 4 }

        // One request per query: going back to all posts and reselecting category 2 within ten
        // minutes reuses what is stored instead of fetching again.
        assertEquals(1, site.requests.count { it.contains("categories=2") })
        assertEquals(1, site.requests.count { it.contains("posts") && !it.contains("categories=") })

        // Post 113 lists category 1 first, and is still one of category 4's posts.
        app.selectCategory(app.categories.value.single { it.id == 4 })
        // Waiting for isRefreshing to drop makes sure the category-4 fetch has ended before the
        // refresh starts.
        waitFor { app.posts.value.map { it.id } == listOf(113) && !app.isRefreshing.value }
        // A refresh of the categories keeps the images that they have.
        app.refreshFeed()
        waitFor { app.refreshEventMessage.value != null }
        assertEquals("https://news.example/img/src-2.jpg", categoryImage(2))
    }

    @Test
    fun refreshTellsFirstLoadNewPostsOrNothingNewAndFailures() {
        // No serve yet, so the launch reads an empty file and ends the splash with nothing loaded.
        // The next refresh therefore counts as a first load.
        val app = launchApp()
        waitFor { !app.isSplashLoading.value }
        serve()
        app.refreshFeed()
        waitFor { app.refreshEventMessage.value == "اخبار با موفقیت دریافت شد." }

        @Suppress("UNCHECKED_CAST")
        fun newPost(id: Int) = (stubData["posts"]!![1] as Map<String, Any?>) + mapOf("id" to id, "date" to "2026-12-01T10:00:00")
        serve(stubData["posts"]!! + newPost(200))
        app.refreshFeed()
        waitFor { app.refreshEventMessage.value == "خبرها با موفقیت بروزرسانی شد و مطالب جدید اضافه شد!" }
        app.refreshFeed()
        waitFor { app.refreshEventMessage.value == "مطلب جدیدی یافت نشد. اخبار بروز است." }
        app.clearRefreshEventMessage()

        // With the file gone, the refresh fails and the cached posts stay on show with an error
        // message.
        data.delete()
        app.refreshFeed()
        waitFor { app.errorMessage.value == "بروزرسانی زنده ناموفق بود. نمایش محتوای کش شده." }
        app.clearErrorMessage()
        serve(stubData["posts"]!! + newPost(200) + newPost(201))
        // The silent refresh adds post 201 yet leaves both message flows null.
        app.refreshFeedSilently()
        waitFor { app.posts.value.any { it.id == 201 } }
        assertNull(app.refreshEventMessage.value)
        assertNull(app.errorMessage.value)
    }

    @Test
    fun loadMoreAppendsTheNextPageNewestFirstUntilAShortPage() {
        val app = started()
        app.selectCategory(app.categories.value.single { it.id == 2 })
        // The category fetch stores post 111 ahead of the failing load-more below.
        waitFor { app.posts.value.size == 4 && !app.isRefreshing.value }
        app.selectCategory(null)
        data.delete()
        app.loadMoreNews()
        waitFor { app.errorMessage.value == "امکان بارگذاری گزینه‌های بیشتر وجود ندارد." }

        serve()
        app.loadMoreNews()
        // Page 2 of ten per page holds only 111 to 113, so the list grows from 10 to 13.
        waitFor { app.posts.value.size == 13 && !app.isLoadingMore.value }
        assertEquals((101..113).toList(), app.posts.value.map { it.id })
        // Page 2 starts with the older post 111, which does not replace category 2's image.
        assertEquals("https://news.example/img/src-2.jpg", categoryImage(2))
        // A page of three, shorter than ten, marks the end, so this call makes no page=3 request.
        app.loadMoreNews()
        waitFor { !app.isLoadingMore.value }
        assertFalse(site.requests.any { it.contains("page=3") })
    }

    @Test
    fun aReadMarkStaysAcrossARefresh() {
        val app = started()
        app.markPostAsRead(103)
        waitFor { app.posts.value.single { it.id == 103 }.isRead }
        app.refreshFeed()
        waitFor { app.refreshEventMessage.value != null }
        assertTrue(app.posts.value.single { it.id == 103 }.isRead)
    }

    @Test
    @Config(qualifiers = "night")
    fun darkModeFollowsTheSystemUntilToggledAndSaved() {
        val app = started()
        assertTrue(app.isDarkMode.value)
        app.toggleDarkMode()
        assertFalse(app.isDarkMode.value)
        // A fresh ViewModel reads the saved choice, which now overrides the night qualifier.
        assertFalse(launchApp().isDarkMode.value)
    }

    @Test
    fun theFontScaleIsSavedForTheNextViewModel() {
        val app = started()
        assertEquals(1.0f, app.fontScale.value)
        app.setFontScale(1.3f)
        assertEquals(1.3f, launchApp().fontScale.value)
    }

    @Test
    fun theStartingIntentOpensItsPost() {
        serve()
        fun open(link: String, title: String?) = launchApp(
            Intent(appContext(), MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_POST_LINK, link).putExtra(MainActivity.EXTRA_POST_TITLE, title)
        )
        val app = open("https://news.example/news/101/", "بودجه")
        assertEquals("https://news.example/news/101/" to "بودجه", app.deepLinkPost.value)
        app.clearDeepLink()
        assertNull(app.deepLinkPost.value)
        // With no title extra, a fixed app title stands in as the deep link's second part.
        assertEquals("خبرستان - آخرین اخبار", open("https://news.example/news/102/", null).deepLinkPost.value?.second)
        // An empty link gives no deep link at all, even with a title.
        assertNull(open("", "بودجه").deepLinkPost.value)
    }

    /**
     * Builds a NewsRepository directly over the same database, bypassing the ViewModel, and
     * fetches page 1 of whatever posts are served.
     */
    private fun fetchPage(vararg posts: Map<String, Any?>) = runBlocking {
        serve(posts.toList())
        NewsRepository(WordPressApiService.create(), AppDatabase.getDatabase(appContext()).newsDao()).fetchPostsPage(1)
    }

    @Test
    fun datesAreRelativeTodayYesterdayOrJalali() {
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        val now = LocalDateTime.now()
        val dates = listOf(
            now, now.minusMinutes(30), now.minusHours(3), LocalDate.now().atTime(23, 59, 59),
            LocalDate.now().minusDays(1).atStartOfDay()
        ).map { it.format(format) } + listOf("2024-03-20T10:00:00", "not a date")
        // Ids 1 to 7 follow the list order. Id 9 has no date field, and id 8 does not exist.
        val posts = fetchPage(*dates.mapIndexed { i, date -> mapOf("id" to i + 1, "date" to date) }.toTypedArray(), mapOf("id" to 9))
            .associate { it.id to it.dateStr }
        assertEquals("دقایقی پیش", posts[1])
        assertEquals("۳۰ دقیقه پیش", posts[2])
        assertEquals("۳ ساعت پیش", posts[3])
        // 23:59:59 today falls in the today-with-time form, and the start of yesterday falls in
        // the yesterday-with-time form.
        assertEquals("امروز - ساعت ۲۳:۵۹", posts[4])
        assertEquals("دیروز - ساعت ۰۰:۰۰", posts[5])
        // 2024-03-20 maps to Jalali 1403/01/01, with Persian digits.
        assertEquals("۱۴۰۳/۰۱/۰۱ - ساعت ۱۰:۰۰", posts[6])
        // An unparsable date string passes through unchanged.
        assertEquals("not a date", posts[7])
        assertEquals("همین حالا", posts[9])
    }

    @Test
    fun aPostWithoutAnIdFailsItsPage() {
        // One post without an id makes the whole page fail to parse, not just that post.
        assertThrows(JsonDataException::class.java) { fetchPage(mapOf("id" to 1), mapOf("title" to mapOf("rendered" to "x"))) }
        assertThrows(JsonDataException::class.java) { fetchPage(mapOf("id" to null)) }
    }
}
