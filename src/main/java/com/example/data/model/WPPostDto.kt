/*
 * Models a post as read from JSON, with id as the only required field; the @Json annotations map
 * the snake_case keys to the Kotlin property names, and title, content and excerpt each hold
 * rendered text.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WPPostDto(
    val id: Int,
    val date: String?,
    val link: String?,
    val title: WPRenderedText?,
    val content: WPRenderedText?,
    val excerpt: WPRenderedText?,
    val categories: List<Int>?,
    @Json(name = "jetpack_featured_media_url")
    val jetpackFeaturedMediaUrl: String?,
    @Json(name = "featured_media_src_url")
    val featuredMediaSrcUrl: String?,
    @Json(name = "fimg_url")
    val fimgUrl: String?,
    @Json(name = "yoast_head_json")
    val yoastHead: WPYoastHead?
)
