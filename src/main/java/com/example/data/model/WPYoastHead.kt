package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Yoast SEO Head Object
 * Holds the Open Graph images of a post.
 */
@JsonClass(generateAdapter = true)
data class WPYoastHead(
    @Json(name = "og_image") val ogImage: List<WPOgImage>?
)
