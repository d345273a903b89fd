/*
 * Moshi-parsed category JSON; every field but id may be null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WPCategoryDto(
    val id: Int,
    val name: String?,
    val slug: String?,
    val count: Int?,
    val parent: Int?
)
