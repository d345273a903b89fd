/*
 * Fetches posts and categories from the WordPress API, maps them to entities and writes them
 * through newsDao, while the flows the app observes read only from the DAO. fetchCategories fills
 * the in-memory categoryNames map that fetchPostsPage reads for each post's category name, so
 * calling it first gives real names instead of the static fallback. A page-1 refresh clears stored
 * posts but carries read marks over, and the newest post sets its category's image. Post text and
 * dates are prepared here: tags are stripped, and dates are shown as relative times, as today or
 * yesterday, or as Jalali dates with Persian digits.
 */
package com.example.data.repository

import com.example.data.local.NewsDao
import com.example.data.model.CategoryEntity
import com.example.data.model.NewsPostEntity
import com.example.data.model.WPPostDto
import com.example.data.remote.WordPressApiService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class NewsRepository(
    private val apiService: WordPressApiService,
    private val newsDao: NewsDao
) {

    /**
     * Maps category id to name; fetchCategories writes it and fetchPostsPage reads it, and a
     * concurrent map lets those coroutines run on different threads at once.
     */
    private val categoryNames = ConcurrentHashMap<Int, String>()

    val categoriesFlow: Flow<List<CategoryEntity>> = newsDao.getAllCategoriesFlow()

    /**
     * A null id selects the feed of all stored posts.
     */
    fun getPostsFlow(categoryId: Int?): Flow<List<NewsPostEntity>> {
        return if (categoryId == null) {
            newsDao.getAllPostsFlow()
        } else {
            newsDao.getPostsByCategoryFlow(categoryId)
        }
    }

    suspend fun getPostById(id: Int): NewsPostEntity? {
        return newsDao.getPostById(id)
    }

    suspend fun fetchCategories(): List<CategoryEntity> {
        // One request of up to 100 categories; categories beyond that page are not requested.
        val remoteCategories = apiService.getCategories(perPage = 100)
        // The stored images are kept; only a page or a selection sets a category's image.
        val storedImages = newsDao.getAllCategoriesFlow().first().associate { it.id to it.lastPostImageUrl }
        val mappedCategories = remoteCategories.map { dto ->
            val catName = dto.name ?: "دسته بندی"
            // Cached before the insert so that later post pages can name their category.
            categoryNames[dto.id] = catName
            CategoryEntity(
                id = dto.id,
                name = catName,
                slug = dto.slug ?: "",
                count = dto.count ?: 0,
                lastPostImageUrl = storedImages[dto.id] ?: "",
                parent = dto.parent ?: 0
            )
        }
        newsDao.insertCategories(mappedCategories)
        return mappedCategories
    }

    suspend fun fetchPostsPage(
        page: Int,
        categoryId: Int? = null,
        clearExisting: Boolean = false
    ): List<NewsPostEntity> {
        val remotePosts = apiService.getPosts(page = page, categoryId = categoryId)
        
        val mappedPosts = remotePosts.map { dto ->
            // A post fetched for a category is stored under it, even when it lists another first.
            val actualCatId = categoryId ?: dto.categories?.firstOrNull() ?: 0
            // Falls back to fixed names when fetchCategories has not cached this id: id 0 gets the
            // feed title, any other id a generic label.
            val actualCatName = categoryNames[actualCatId] ?: getStaticCategoryName(actualCatId)

            NewsPostEntity(
                id = dto.id,
                title = cleanHtmlTags(dto.title?.rendered ?: "بدون عنوان"),
                excerpt = cleanHtmlTags(dto.excerpt?.rendered ?: ""),
                content = dto.content?.rendered ?: "",
                dateStr = formatDate(dto.date),
                categoryId = actualCatId,
                categoryName = actualCatName,
                featuredImageUrl = extractImageUrl(dto),
                link = dto.link ?: "https://news.example",
                // The post's own date orders the feed; an absent or unreadable date keeps the default.
                timestamp = dto.date?.let { parseDateString(it) }?.time ?: System.currentTimeMillis()
            )
        }

        var postsToInsert = mappedPosts
        // Only a page-1 refresh clears; later pages and plain loads add to what is stored.
        if (clearExisting && page == 1) {
            // The clear drops read marks, so those of the posts fetched again are carried over.
            postsToInsert = mappedPosts.map { if (newsDao.getPostById(it.id)?.isRead == true) it.copy(isRead = true) else it }
            if (categoryId == null) {
                newsDao.clearPosts()
            } else {
                newsDao.clearPostsByCategory(categoryId)
            }
        }

        newsDao.insertPosts(postsToInsert)

        if (mappedPosts.isNotEmpty() && page == 1) {
            // The first post of page 1 is the latest and supplies the category's image; later
            // pages hold older posts.
            val latestPost = mappedPosts.first()
            // In the all-posts feed the post's own first category gets the image, but only when it
            // is a real category with an image.
            if (categoryId == null) {
                val postCategoryId = latestPost.categoryId
                if (postCategoryId > 0 && latestPost.featuredImageUrl.isNotEmpty()) {
                    newsDao.updateCategoryLastPostImageUrl(postCategoryId, latestPost.featuredImageUrl)
                }
            } else {
                // When a category was requested, its image is overwritten with whatever the latest
                // post carries.
                newsDao.updateCategoryLastPostImageUrl(categoryId, latestPost.featuredImageUrl)
            }
        }

        return mappedPosts
    }

    private fun getStaticCategoryName(id: Int): String {
        return when (id) {
            0 -> "آخرین اخبار"
            else -> "خبر"
        }
    }

    private fun extractImageUrl(post: WPPostDto): String {
        // 1. Jetpack featured media URL
        val jetpackUrl = post.jetpackFeaturedMediaUrl
        if (!jetpackUrl.isNullOrEmpty()) {
            return jetpackUrl
        }

        // 2. featured_media_src_url
        val srcUrl = post.featuredMediaSrcUrl
        if (!srcUrl.isNullOrEmpty()) {
            return srcUrl
        }

        // 3. fimg_url
        val fimgUrl = post.fimgUrl
        if (!fimgUrl.isNullOrEmpty()) {
            return fimgUrl
        }

        // 4. Yoast SEO OpenGraph image
        val ogUrl = post.yoastHead?.ogImage?.firstOrNull()?.url
        if (!ogUrl.isNullOrEmpty()) {
            return ogUrl
        }

        // 5. First image tag in the post HTML content
        val contentHtml = post.content?.rendered ?: ""
        // Takes the first img tag whose src is in double quotes; group 1 is the URL.
        val regex = Regex("<img[^>]+src=\"([^\"]+)\"")
        val match = regex.find(contentHtml)
        val firstImgUrl = match?.groups?.get(1)?.value
        if (!firstImgUrl.isNullOrEmpty()) {
            return firstImgUrl
        }

        // Fallback placeholder image
        return "https://images.unsplash.com/photo-1504711434969-e33886168f5c?auto=format&fit=crop&w=600&q=80"
    }

    private fun cleanHtmlTags(html: String): String {
        // Tags are removed first, then a fixed set of entities is replaced and the text trimmed.
        return html.replace(Regex("<[^>]*>"), "")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#8211;", "–")
            .replace("&#8217;", "'")
            .replace("&#8222;", "«")
            .replace("&#8221;", "»")
            .trim()
    }

    private fun formatDate(rawDate: String?): String {
        // A missing date is shown as a fixed phrase rather than failing.
        if (rawDate.isNullOrEmpty()) return "همین حالا"
        return try {
            // An unparseable date is shown exactly as received.
            val dateObj = parseDateString(rawDate) ?: return rawDate
            val currentTime = System.currentTimeMillis()
            val diffMillis = currentTime - dateObj.time

            // Covers 0 to 86,400,000 ms, one day. A post 90 minutes old gives diffMinutes 90, so
            // it takes the hours branch and shows 1 hour.
            if (diffMillis in 0..24 * 60 * 60 * 1000) {
                val diffMinutes = diffMillis / (60 * 1000)
                if (diffMinutes < 60) {
                    // Both 0 and 1 minute show the same phrase instead of a count.
                    if (diffMinutes <= 1) "دقایقی پیش"
                    else "${formatFarsiNumber(diffMinutes.toInt())} دقیقه پیش"
                } else {
                    val diffHours = diffMinutes / 60
                    "${formatFarsiNumber(diffHours.toInt())} ساعت پیش"
                }
            } else {
                // Reached by posts over a day old and by dates in the future.
                val calNow = Calendar.getInstance()
                val calTarget = Calendar.getInstance()
                calTarget.time = dateObj

                val isSameYear = calNow.get(Calendar.YEAR) == calTarget.get(Calendar.YEAR)
                val isSameDay = calNow.get(Calendar.DAY_OF_YEAR) == calTarget.get(Calendar.DAY_OF_YEAR)
                // apply moves calNow back one day, so isSameYear and isSameDay must be read before
                // this line. On January 1 this moves to December 31 of the previous year, which
                // the YEAR comparison handles.
                val isYesterday = calNow.apply { add(Calendar.DAY_OF_YEAR, -1) }.get(Calendar.YEAR) == calTarget.get(Calendar.YEAR) &&
                                  calNow.get(Calendar.DAY_OF_YEAR) == calTarget.get(Calendar.DAY_OF_YEAR)

                // The time uses the device's default time zone; its ASCII digits become Persian
                // digits.
                val timeFormat = SimpleDateFormat("HH:mm", Locale.US)
                val timeStr = timeFormat.format(dateObj)
                val formattedTime = "ساعت ${formatFarsiNumberString(timeStr)}"

                when {
                    isSameYear && isSameDay -> "امروز - $formattedTime"
                    isYesterday -> "دیروز - $formattedTime"
                    else -> {
                        val year = calTarget.get(Calendar.YEAR)
                        val month = calTarget.get(Calendar.MONTH) + 1
                        val day = calTarget.get(Calendar.DAY_OF_MONTH)
                        
                        val jalali = gregorianToJalali(year, month, day)
                        // Month and day are padded with a Persian zero, so month 3 becomes ۰۳.
                        val dateStr = "${formatFarsiNumber(jalali.year)}/${formatFarsiNumber(jalali.month).padStart(2, '۰')}/${formatFarsiNumber(jalali.day).padStart(2, '۰')}"
                        "$dateStr - $formattedTime"
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure in formatting falls back to the raw string.
            rawDate
        }
    }

    private fun parseDateString(rawDate: String): Date? {
        // Turns an ISO form such as 2024-03-20T10:15:30 into 2024-03-20 10:15:30 to match the
        // patterns.
        val cleanDate = rawDate.replace("T", " ")
        val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
        for (pat in patterns) {
            try {
                val sdf = SimpleDateFormat(pat, Locale.US)
                // parse reads from the start of the text and allows trailing characters, so the
                // first pattern that fits wins; 2024-03-20 alone fails the first two patterns and
                // matches the third.
                return sdf.parse(cleanDate)
            } catch (ignored: Exception) {}
        }
        return null
    }

    private fun formatFarsiNumber(number: Int): String {
        // Each ASCII digit indexes this array by its offset from '0', so 1403 becomes ۱۴۰۳; a
        // minus sign passes through unchanged.
        val farsiDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
        return number.toString().map { c ->
            if (c.isDigit()) farsiDigits[c - '0'] else c
        }.joinToString("")
    }

    /**
     * Same mapping for a ready string, keeping the colon in 10:15.
     */
    private fun formatFarsiNumberString(str: String): String {
        val farsiDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
        return str.map { c ->
            if (c.isDigit()) farsiDigits[c - '0'] else c
        }.joinToString("")
    }

    // Converts a Gregorian date to the Jalali (Persian) calendar.
    private fun gregorianToJalali(gYear: Int, gMonth: Int, gDay: Int): JalaliDate {
        // Counts from 1600; because 1600 is divisible by 400, the leap test on gy gives the same
        // answer as one on the Gregorian year.
        val gy = gYear - 1600
        val gm = gMonth - 1
        val gd = gDay - 1

        var gDayNo = 365 * gy + ((gy + 3) / 4) - ((gy + 99) / 100) + ((gy + 399) / 400)
        val gDays = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

        for (i in 0 until gm) gDayNo += gDays[i]
        if (gm > 1 && ((gy % 4 == 0 && gy % 100 != 0) || (gy % 400 == 0))) gDayNo++
        gDayNo += gd

        // Worked example: 2024-03-20 gives gDayNo 154942 and temp 154863; jNp is 12 and the
        // remainder is 10227, which is exactly 7 times 1461, so jy = 979 + 396 + 28 = 1403 and
        // temp becomes 0, giving 1403/1/1.
        var temp = gDayNo - 79
        val jNp = temp / 12053
        temp %= 12053

        var jy = 979 + 33 * jNp + 4 * (temp / 1461)
        temp %= 1461

        // Only a remainder of 366 or more steps whole years forward here.
        if (temp >= 366) {
            jy += (temp - 1) / 365
            temp = (temp - 1) % 365
        }

        val jm: Int
        val jd: Int
        // The first 186 days are six months of 31 days; the days after them fall into months of
        // 30.
        if (temp < 186) {
            jm = 1 + (temp / 31)
            jd = 1 + (temp % 31)
        } else {
            jm = 7 + ((temp - 186) / 30)
            jd = 1 + ((temp - 186) % 30)
        }

        return JalaliDate(jy, jm, jd)
    }

    /**
     * Result holder for the conversion; months and days start at 1.
     */
    private data class JalaliDate(val year: Int, val month: Int, val day: Int)
}
