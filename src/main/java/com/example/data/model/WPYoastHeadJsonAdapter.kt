/*
 * Converts between WPYoastHead and a JSON object whose "og_image" array becomes a nullable list of
 * WPOgImage, with each element handled by the adapter Moshi supplies for that type. Reading skips
 * any other key and leaves the list null if "og_image" is absent; writing throws on a null object.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/** @suppress */
class WPYoastHeadJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WPYoastHead>() {
  private val options: JsonReader.Options = JsonReader.Options.of("og_image")

  /**
   * Types.newParameterizedType keeps the element type, so Moshi builds a list adapter for
   * WPOgImage rather than for a raw List.
   */
  private val nullableListOfWPOgImageAdapter: JsonAdapter<List<WPOgImage>?> =
      moshi.adapter<List<WPOgImage>?>(Types.newParameterizedType(List::class.java,
      WPOgImage::class.java), emptySet(), "ogImage")

  public override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("WPYoastHead").append(')')
  }

  public override fun fromJson(reader: JsonReader): WPYoastHead {
    // Stays null unless an "og_image" key appears; if that key is repeated, the later list
    // replaces the earlier one.
    var ogImage: List<WPOgImage>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> ogImage = nullableListOfWPOgImageAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return WPYoastHead(
      ogImage = ogImage,
    )
  }

  public override fun toJson(writer: JsonWriter, value_: WPYoastHead?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("og_image")
    nullableListOfWPOgImageAdapter.toJson(writer, value_.ogImage)
    writer.endObject()
  }
}
