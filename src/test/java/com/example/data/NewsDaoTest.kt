/*
 * Tests NewsDao through the same database instance the app opens; resetProcess closes and deletes
 * it after each test, so every test starts from an empty file.
 */
package com.example.data

import com.example.appContext
import com.example.data.local.AppDatabase
import com.example.data.model.CategoryEntity
import com.example.data.model.NewsPostEntity
import com.example.data.remote.WordPressApiService
import com.example.data.repository.NewsRepository
import com.example.resetProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Room database as the app creates it (AppDatabase.getDatabase). */
@RunWith(RobolectricTestRunner::class)
class NewsDaoTest {
    /**
     * Opened when the test instance is created, which JUnit does afresh for each test, after the
     * previous test's reset.
     */
    private val dao = AppDatabase.getDatabase(appContext()).newsDao()
    private val repository = NewsRepository(WordPressApiService.create(), dao)

    private fun post(id: Int, categoryId: Int, title: String = "post $id") =
        NewsPostEntity(id, title, "", "", "https://news.example/$id/", "", categoryId, "c", "")

    @After
    fun tearDown() = resetProcess()

    @Test
    fun insertPostsKeepsTheReadMarkAndPostsAreLookedUpById() = runBlocking {
        dao.insertPosts(listOf(post(1, 1)))
        dao.markPostAsRead(1)
        // The same id arrives again with a new title: the stored row must take the new title yet
        // keep isRead true.
        dao.insertPosts(listOf(post(1, 1, "fetched again")))

        val stored = repository.getPostById(1)!!
        assertEquals("fetched again", stored.title)
        assertTrue(stored.isRead)
        assertNull(repository.getPostById(2))
    }

    @Test
    fun clearingAndImageUpdatesTouchOnlyTheirCategory() = runBlocking {
        dao.insertCategories(listOf(CategoryEntity(1, "a", "a", 1), CategoryEntity(2, "b", "b", 1)))
        dao.insertPosts(listOf(post(1, 1), post(2, 2)))

        // Only category 1's post is removed and only category 2's image URL changes; the
        // assertions below check both.
        dao.clearPostsByCategory(1)
        dao.updateCategoryLastPostImageUrl(2, "https://news.example/2.jpg")

        assertEquals(listOf(2), dao.getAllPostsFlow().first().map { it.id })
        assertEquals(listOf("", "https://news.example/2.jpg"), dao.getAllCategoriesFlow().first().map { it.lastPostImageUrl })
    }

    @Test
    fun aWriteToPostsMakesTheFeedEmitAgain() = runBlocking {
        val emissions = Channel<List<NewsPostEntity>>(Channel.UNLIMITED)
        // Collects on another dispatcher so this runBlocking thread stays free to perform the
        // insert.
        val collector = launch(Dispatchers.Default) { dao.getAllPostsFlow().collect { emissions.send(it) } }
        // The first emission is the initial query over the still-empty table.
        assertEquals(0, withTimeout(10_000) { emissions.receive() }.size)

        dao.insertPosts(listOf(post(1, 1)))

        // The insert invalidates posts, so the flow runs its query again and emits the new row.
        assertEquals(listOf(1), withTimeout(10_000) { emissions.receive() }.map { it.id })
        collector.cancel()
    }
}
