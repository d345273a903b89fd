/*
 * Wraps one optional rendered string, the shape WPPostDto uses for title, content and excerpt.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WPRenderedText(val rendered: String?)
