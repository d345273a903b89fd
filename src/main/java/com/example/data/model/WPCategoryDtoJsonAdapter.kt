/*
 * Converts between JSON objects and WPCategoryDto values using Moshi, and id is the only required
 * field. fromJson reads the object's keys once, matches each one to an index in the options table,
 * and passes its value to one of three cached adapters. Keys it does not match are skipped, and
 * the DTO is built only after the closing brace. toJson writes the same five keys in a fixed order
 * through the same adapters.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WPCategoryDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WPCategoryDto>() {
    /**
     * The position of each name here is the index that selectName returns, so the when branches in
     * fromJson must stay in this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "slug", "count",
        "parent")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "name")

    /**
     * The type is boxed, so a JSON null for count or parent decodes to null instead of failing.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "count")

    override fun fromJson(reader: JsonReader): WPCategoryDto {
        // Each local starts as null, so a key missing from the input leaves its field null, and
        // when a key repeats, the later value overwrites the earlier one.
        var id: Int? = null
        var name: String? = null
        var slug: String? = null
        var count: Int? = null
        var parent: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)

                1 -> name = nullableStringAdapter.fromJson(reader)
                2 -> slug = nullableStringAdapter.fromJson(reader)
                3 -> count = nullableIntAdapter.fromJson(reader)
                4 -> parent = nullableIntAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For input {"id":3,"extra":true}, the extra key is skipped and the result has id 3 with
        // name, slug, count and parent all null; with no id key at all, missingProperty throws
        // instead.
        return WPCategoryDto(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name,
            slug = slug,
            count = count,
            parent = parent
        )
    }

    override fun toJson(writer: JsonWriter, value_: WPCategoryDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("slug")
        nullableStringAdapter.toJson(writer, value_.slug)
        writer.name("count")
        nullableIntAdapter.toJson(writer, value_.count)
        writer.name("parent")
        nullableIntAdapter.toJson(writer, value_.parent)
        writer.endObject()
    }

    override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(").append("WPCategoryDto").append(')')
    }
}
