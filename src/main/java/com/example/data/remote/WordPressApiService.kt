package com.example.data.remote

import com.example.data.model.WPCategoryDto
import com.example.data.model.WPPostDto
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/**
 * Retrofit service interface defining WordPress REST API endpoints
 * for posts and categories.
 */
interface WordPressApiService {

    /**
     * Pages are requested by number; with per_page 10, page 3 covers posts 21 to 30.
     */
    @GET("wp-json/wp/v2/posts")
    suspend fun getPosts(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 10,
        @Query("categories") categoryId: Int? = null
    ): List<WPPostDto>

    @GET("wp-json/wp/v2/categories")
    suspend fun getCategories(
        @Query("per_page") perPage: Int = 100
    ): List<WPCategoryDto>

    companion object {
        // The trailing slash is needed so the relative endpoint paths resolve under this host.
        private const val BASE_URL = "https://news.example/"

        /**
         * Builds the Retrofit client with 15 second timeouts and a Moshi converter. The system
         * property "wordpress.baseUrl" points it at another site, such as the stand-in of stubs/.
         */
        fun create(): WordPressApiService {
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("wordpress.baseUrl", BASE_URL))
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()

            return retrofit.create(WordPressApiService::class.java)
        }
    }
}
