/*
 * Decodes and encodes WPPostDto as a JSON object with eleven known keys. fromJson makes one pass
 * over the keys, turns each key into an index through the options table, and hands its value to a
 * cached adapter for that type. The results stay in locals until the object closes; only then is
 * the DTO built, and building fails if id never appeared. toJson writes the keys in the same
 * order, using the annotated JSON names.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class WPPostDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WPPostDto>() {
    /**
     * These entries are JSON names, not Kotlin names, and their positions are the indices that the
     * when in fromJson switches on, so inserting a name shifts every later branch.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "date", "link", "title", "content", "excerpt", "categories",
        "jetpack_featured_media_url", "featured_media_src_url", "fimg_url", "yoast_head_json")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        emptySet(), "id")

    /**
     * This one String adapter serves every nullable String field; "date" is only the name passed
     * with the lookup.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "date")

    /**
     * Shared in the same way by title, content and excerpt.
     */
    private val nullableWPRenderedTextAdapter: JsonAdapter<WPRenderedText?> =
        moshi.adapter(WPRenderedText::class.java, emptySet(), "title")

    /**
     * The elements are boxed Integer, so the list type is built with Types.newParameterizedType; a
     * JSON null for the whole array gives a null list.
     */
    private val nullableListOfIntAdapter: JsonAdapter<List<Int>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
        emptySet(), "categories")

    private val nullableWPYoastHeadAdapter: JsonAdapter<WPYoastHead?> =
        moshi.adapter(WPYoastHead::class.java, emptySet(), "yoastHead")

    override fun fromJson(reader: JsonReader): WPPostDto {
        // Null here means the key has not been seen yet, and when a key repeats, the last value is
        // kept.
        var id: Int? = null
        var date: String? = null
        var link: String? = null
        var title: WPRenderedText? = null
        var content: WPRenderedText? = null
        var excerpt: WPRenderedText? = null
        var categories: List<Int>? = null
        var jetpackFeaturedMediaUrl: String? = null
        var featuredMediaSrcUrl: String? = null
        var fimgUrl: String? = null
        var yoastHead: WPYoastHead? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // id must be present and non-null, so a JSON null here throws.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)

                1 -> date = nullableStringAdapter.fromJson(reader)
                2 -> link = nullableStringAdapter.fromJson(reader)
                3 -> title = nullableWPRenderedTextAdapter.fromJson(reader)
                4 -> content = nullableWPRenderedTextAdapter.fromJson(reader)
                5 -> excerpt = nullableWPRenderedTextAdapter.fromJson(reader)
                6 -> categories = nullableListOfIntAdapter.fromJson(reader)
                7 -> jetpackFeaturedMediaUrl = nullableStringAdapter.fromJson(reader)
                8 -> featuredMediaSrcUrl = nullableStringAdapter.fromJson(reader)
                9 -> fimgUrl = nullableStringAdapter.fromJson(reader)
                10 -> yoastHead = nullableWPYoastHeadAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"id":7,"fimg_url":"a.jpg","guid":{}} gives id 7 and fimgUrl "a.jpg", skips
        // guid, and leaves the other nine fields null.
        return WPPostDto(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            date = date,
            link = link,
            title = title,
            content = content,
            excerpt = excerpt,
            categories = categories,
            jetpackFeaturedMediaUrl = jetpackFeaturedMediaUrl,
            featuredMediaSrcUrl = featuredMediaSrcUrl,
            fimgUrl = fimgUrl,
            yoastHead = yoastHead
        )
    }

    override fun toJson(writer: JsonWriter, value_: WPPostDto?) {
        // A null post is rejected here, so callers who want null output must use the nullSafe
        // wrapper named in the message.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("date")
        nullableStringAdapter.toJson(writer, value_.date)
        writer.name("link")
        nullableStringAdapter.toJson(writer, value_.link)
        writer.name("title")
        nullableWPRenderedTextAdapter.toJson(writer, value_.title)
        writer.name("content")
        nullableWPRenderedTextAdapter.toJson(writer, value_.content)
        writer.name("excerpt")
        nullableWPRenderedTextAdapter.toJson(writer, value_.excerpt)
        writer.name("categories")
        nullableListOfIntAdapter.toJson(writer, value_.categories)
        writer.name("jetpack_featured_media_url")
        nullableStringAdapter.toJson(writer, value_.jetpackFeaturedMediaUrl)
        writer.name("featured_media_src_url")
        nullableStringAdapter.toJson(writer, value_.featuredMediaSrcUrl)
        writer.name("fimg_url")
        nullableStringAdapter.toJson(writer, value_.fimgUrl)
        // With the writer's default settings, a null value here or in any other nullable field
        // drops its key from the output instead of writing null.
        writer.name("yoast_head_json")
        nullableWPYoastHeadAdapter.toJson(writer, value_.yoastHead)
        writer.endObject()
    }

    override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(").append("WPPostDto").append(')')
    }
}
