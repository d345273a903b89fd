/*
 * Room row of the categories table keyed by id; lastPostImageUrl and parent default to empty and
 * 0.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val slug: String,
    val count: Int,
    val lastPostImageUrl: String = "",
    val parent: Int = 0
)
