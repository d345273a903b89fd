/*
 * Reads and writes a WPOgImage as a JSON object with one optional url key. Any other keys in the
 * input are skipped, and a missing or null url gives a null field.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WPOgImageJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WPOgImage>() {
    private val options: JsonReader.Options = JsonReader.Options.of("url")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "url")

    override fun fromJson(reader: JsonReader): WPOgImage {
        var url: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns 0 for "url" and -1 for any other key, and the -1 branch throws
            // that key away along with its value.
            when (reader.selectName(options)) {
                0 -> url = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return WPOgImage(
            url = url
        )
    }

    override fun toJson(writer: JsonWriter, value_: WPOgImage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        // A null url goes through nullValue, so with the writer's default settings the url key is
        // left out of the output.
        nullableStringAdapter.toJson(writer, value_.url)
        writer.endObject()
    }

    override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(").append("WPOgImage").append(')')
    }
}
