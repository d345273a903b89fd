package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The timestamp is the post's date; its default, the time the object is built, stands in only for a
 * post without a readable date.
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
