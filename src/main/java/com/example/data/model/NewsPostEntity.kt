package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The timestamp default is taken when the object is built, so rebuilding a post moves it in the
 * newest-first order.
 */
@Entity(tableName = "posts")
data class NewsPostEntity(
    @PrimaryKey val id: Int,
    val title: String,
    val excerpt: String,
    val content: String,
    val link: String,
    val dateStr: String,
    val categoryId: Int,
    val categoryName: String,
    val featuredImageUrl: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false
)
