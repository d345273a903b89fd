/*
 * Stand-in for the WordPress site that the app reads (WordPressApiService.BASE_URL), which can't be
 * had here. It serves the two REST endpoints the app calls from a JSON data file written in the
 * site's own field names ({"posts": [...], "categories": [...]}), read again on each request.
 */
package com.example.stub

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class WordPressStandIn(
    private val dataFile: File = File(System.getProperty("wordpress.stub.data", "stubs/wordpress-data.json"))
) : AutoCloseable {
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Each request's path and query, in order. */
    val requests = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/wp-json/wp/v2/posts") { exchange -> answer(exchange) { posts(it) } }
        server.createContext("/wp-json/wp/v2/categories") { exchange ->
            answer(exchange) { query -> 200 to data("categories").take(query.int("per_page", 10)) }
        }
        server.start()
    }

    private fun posts(query: Map<String, String>): Pair<Int, Any> {
        val page = query.int("page", 1)
        val perPage = query.int("per_page", 10)
        // Takes a single id, where WordPress also accepts a comma-separated list. A list here
        // would fail to parse.
        val category = query["categories"]?.toInt()
        val matching = data("posts")
            .filter { post -> category == null || (post["categories"] as? List<*>)?.any { (it as Number).toInt() == category } == true }
            .sortedByDescending { it["date"] as? String ?: "" }
        val pages = (matching.size + perPage - 1) / perPage
        if (page < 1 || (page > pages && matching.isNotEmpty())) {
            return 400 to mapOf(
                "code" to "rest_post_invalid_page_number",
                "message" to "The page number requested is larger than the number of pages available.",
                "data" to mapOf("status" to 400)
            )
        }
        return 200 to matching.drop((page - 1) * perPage).take(perPage)
    }

    @Suppress("UNCHECKED_CAST")
    private fun data(key: String): List<Map<String, Any?>> =
        ((json.fromJson(dataFile.readText()) as Map<String, Any?>)[key] as List<Map<String, Any?>>)
            .map { wholeNumbers(it) as Map<String, Any?> }

    /** Moshi reads every JSON number as a double; ids are written back as whole numbers. */
    private fun wholeNumbers(value: Any?): Any? = when (value) {
        is Double -> if (value % 1.0 == 0.0) value.toLong() else value
        is Map<*, *> -> value.mapValues { wholeNumbers(it.value) }
        is List<*> -> value.map { wholeNumbers(it) }
        else -> value
    }

    private fun answer(exchange: HttpExchange, handler: (Map<String, String>) -> Pair<Int, Any>) {
        exchange.use {
            requests.add(exchange.requestURI.toString())
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
                .associate { pair -> pair.split("=", limit = 2).let { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") } }
            val (status, body) = handler(query)
            val bytes = json.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            // Sends no X-WP-Total or X-WP-TotalPages headers, which WordPress adds to post
            // listings.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun Map<String, String>.int(name: String, default: Int) = this[name]?.toInt() ?: default

    override fun close() = server.stop(0)
}
