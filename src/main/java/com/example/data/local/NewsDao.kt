/*
 * Declares Room queries on the posts and categories tables: lists returned as Flows, a lookup by
 * id, targeted updates, inserts and deletes. insertPosts merges a batch inside one transaction,
 * copying each stored row's isRead onto the incoming post so a refresh keeps read state.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.data.model.CategoryEntity
import com.example.data.model.NewsPostEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NewsDao {
    /**
     * Newest first by timestamp, the post's date (build time for a post without a readable date).
     */
    @Query("SELECT * FROM posts ORDER BY timestamp DESC")
    fun getAllPostsFlow(): Flow<List<NewsPostEntity>>

    @Query("SELECT * FROM posts WHERE categoryId = :catId ORDER BY timestamp DESC")
    fun getPostsByCategoryFlow(catId: Int): Flow<List<NewsPostEntity>>

    @Query("SELECT * FROM posts WHERE id = :id")
    suspend fun getPostById(id: Int): NewsPostEntity?

    @Query("SELECT * FROM categories ORDER BY id ASC")
    fun getAllCategoriesFlow(): Flow<List<CategoryEntity>>

    /**
     * An unknown id matches no row and changes nothing.
     */
    @Query("UPDATE posts SET isRead = 1 WHERE id = :postId")
    suspend fun markPostAsRead(postId: Int)

    @Query("UPDATE categories SET lastPostImageUrl = :imageUrl WHERE id = :categoryId")
    suspend fun updateCategoryLastPostImageUrl(categoryId: Int, imageUrl: String)

    /**
     * REPLACE overwrites every column of a row with the same id, including isRead.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPostDirect(post: NewsPostEntity)

    /**
     * A failure rolls back the whole batch; an empty list writes nothing.
     */
    @Transaction
    suspend fun insertPosts(posts: List<NewsPostEntity>) {
        posts.forEach { post ->
            val existing = getPostById(post.id)
            // Example: post 7 stored read and fetched unread is written with isRead = true.
            if (existing != null) {
                // Preserve existing read status
                insertPostDirect(post.copy(isRead = existing.isRead))
            } else {
                insertPostDirect(post)
            }
        }
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<CategoryEntity>)

    @Query("DELETE FROM posts WHERE categoryId = :catId")
    suspend fun clearPostsByCategory(catId: Int)

    @Query("DELETE FROM posts")
    suspend fun clearPosts()

    @Query("DELETE FROM categories")
    suspend fun clearCategories()
}
