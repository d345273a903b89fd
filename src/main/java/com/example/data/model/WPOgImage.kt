/*
 * Holds one nullable image url, which WPOgImageJsonAdapter reads and writes.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WPOgImage(val url: String?)
