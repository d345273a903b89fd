/*
 * Converts between WPRenderedText and a JSON object with one "rendered" string field, using
 * Moshi's streaming reader and writer. Reading ignores other keys and yields a null text when
 * "rendered" is absent; writing throws on a null object.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/** @suppress */
class WPRenderedTextJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WPRenderedText>() {
  /**
   * selectName returns index 0 when the key is "rendered" and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("rendered")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "rendered")

  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("WPRenderedText").append(')')
  }

  public override fun fromJson(reader: JsonReader): WPRenderedText {
    var rendered: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> rendered = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, nested objects or arrays included, so the reader
          // lands on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return WPRenderedText(
      rendered = rendered,
    )
  }

  public override fun toJson(writer: JsonWriter, value_: WPRenderedText?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("rendered")
    nullableStringAdapter.toJson(writer, value_.rendered)
    writer.endObject()
  }
}
