/*
 * Drives a news feed by building a repository over the remote API service and the local database
 * DAO, then exposing StateFlows for theme, font scale, categories, the selected category's posts,
 * and loading, error and refresh-result flags. The network methods write fetched pages through the
 * repository, and the UI sees the new rows through the database flows that categories and posts
 * collect, not through return values. currentPage and isEndReached are shared paging state:
 * initializeFeed, refreshFeed and selectCategory reset them, and only loadMoreNews advances them.
 * lastCategoryFetchTimes is keyed by category id, with null for the all-posts list, and limits
 * selectCategory to one network fetch per key every ten minutes.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.model.CategoryEntity
import com.example.data.model.NewsPostEntity
import com.example.data.remote.WordPressApiService
import com.example.data.repository.NewsRepository
import com.example.notification.ConnectionStateTracker
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

class NewsViewModel(application: Application) : AndroidViewModel(application) {
    private val database = AppDatabase.getDatabase(application)
    private val repository = NewsRepository(WordPressApiService.create(), database.newsDao())
    /**
     * Holds the is_dark_mode and font_scale keys, which are read once at construction and written
     * by toggleDarkMode and setFontScale.
     */
    private val prefs = application.getSharedPreferences("poyamag_prefs", Context.MODE_PRIVATE)

    /**
     * When no choice is stored yet, dark mode follows the system night mode by masking uiMode with
     * UI_MODE_NIGHT_MASK and comparing the result with UI_MODE_NIGHT_YES.
     */
    private val _isDarkMode = MutableStateFlow(
        if (prefs.contains("is_dark_mode")) {
            prefs.getBoolean("is_dark_mode", false)
        } else {
            (application.resources.configuration.uiMode and 
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) == 
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
    )
    val isDarkMode: StateFlow<Boolean> = _isDarkMode.asStateFlow()

    private val _fontScale = MutableStateFlow(prefs.getFloat("font_scale", 1.0f))
    val fontScale: StateFlow<Float> = _fontScale.asStateFlow()

    /**
     * Starts at construction time, so a time is shown before any fetch; afterwards only successful
     * network fetches move it forward.
     */
    private val _lastUpdatedTime = MutableStateFlow(System.currentTimeMillis())
    val lastUpdatedTime: StateFlow<Long> = _lastUpdatedTime.asStateFlow()

    /**
     * Only refreshFeed sets this message after a successful fetch, and it stays set until
     * clearRefreshEventMessage resets it.
     */
    private val _refreshEventMessage = MutableStateFlow<String?>(null)
    val refreshEventMessage: StateFlow<String?> = _refreshEventMessage.asStateFlow()

    fun clearRefreshEventMessage() {
        _refreshEventMessage.value = null
    }

    // Deep-link handled post state
    private val _deepLinkPost = MutableStateFlow<Pair<String, String>?>(null)
    val deepLinkPost: StateFlow<Pair<String, String>?> = _deepLinkPost.asStateFlow()

    /**
     * Null or empty links are ignored. A missing title is replaced by a fixed default, so a
     * non-null pair always holds two non-null strings, with the link first.
     */
    fun handleDeepLink(link: String?, title: String?) {
        if (link.isNullOrEmpty()) return
        _deepLinkPost.value = Pair(link, title ?: "خبرستان - آخرین اخبار")
    }

    fun clearDeepLink() {
        _deepLinkPost.value = null
    }

    // Individual categories' last fetch times
    private val lastCategoryFetchTimes = mutableMapOf<Int?, Long>()

    // Observable Categories
    val categories: StateFlow<List<CategoryEntity>> = repository.categoriesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Observable posts filtered by selected category
    private val _selectedCategory = MutableStateFlow<CategoryEntity?>(null)
    val selectedCategory: StateFlow<CategoryEntity?> = _selectedCategory.asStateFlow()

    /**
     * flatMapLatest cancels the previous category's query whenever the selection changes, and a
     * null selection asks for the all-posts list. Until something collects this flow, its value
     * stays at the empty initial list.
     */
    val posts: StateFlow<List<NewsPostEntity>> = _selectedCategory
        .flatMapLatest { cat ->
            repository.getPostsFlow(cat?.id)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // UI Status Flags
    private val _isSplashLoading = MutableStateFlow(true)
    val isSplashLoading: StateFlow<Boolean> = _isSplashLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * currentPage is the last page loaded for the current selection. isEndReached blocks
     * loadMoreNews once a page comes back with fewer than 10 items.
     */
    private var currentPage = 1
    private var isEndReached = false

    init {
        // Waits up to 8 seconds for the network fetch:
        //    - Success: proceed and populate list.
        //    - Failure: log the error and fall back to cached items if there are any.
        initializeFeed()
    }

    /**
     * Every path ends with the splash flag false, so the splash never stays up after a failure.
     * Catching Exception also covers the timeout, because TimeoutCancellationException is an
     * Exception subclass.
     */
    fun initializeFeed() {
        viewModelScope.launch {
            _isSplashLoading.value = true
            _errorMessage.value = null
            try {
                // Network fetches and their database writes share one 8-second timeout
                withTimeout(8000L) {
                    repository.fetchCategories()
                    currentPage = 1
                    isEndReached = false
                    // Fetches the all-posts list whatever category is selected, and stamps its
                    // fetch time under the null key, so selectCategory(null) within ten minutes
                    // skips the network.
                    repository.fetchPostsPage(1, null, true)
                    lastCategoryFetchTimes[null] = System.currentTimeMillis()
                }
                // On internet success, record that app is back online
                ConnectionStateTracker.recordSuccessOnline(getApplication())
                _lastUpdatedTime.value = System.currentTimeMillis()
                _isSplashLoading.value = false
            } catch (e: Exception) {
                // Any failure, including the timeout, ends up here
                Log.e("NewsViewModel", "Error in initializeFeed", e)
                
                // Pull candidate local fallback data safely out of local database storage
                try {
                    // first() returns the current database contents at once. Both branches below
                    // clear the splash; they differ only in which error message is set, depending
                    // on whether both cached lists have rows.
                    val cachedCategories = repository.categoriesFlow.first()
                    val cachedPosts = repository.getPostsFlow(null).first()
                    if (cachedCategories.isNotEmpty() && cachedPosts.isNotEmpty()) {
                        _isSplashLoading.value = false
                        _errorMessage.value = "اتصال برقرار نشد. نمایش اطلاعات قبلی."
                    } else {
                        _errorMessage.value = "خطا در برقراری ارتباط با وب‌سایت. لطفاً اینترنت خود را بررسی کنید و مجدداً تلاش کنید."
                        _isSplashLoading.value = false
                    }
                } catch (dbEx: Exception) {
                    Log.e("NewsViewModel", "Database query failed under offline recovery", dbEx)
                    _errorMessage.value = "خطا در دریافت اطلاعات. لطفاً اینترنت خود را متصل کرده و بر روی تلاش مجدد بزنید."
                    _isSplashLoading.value = false
                }
            }
        }
    }

    /**
     * Returns at once while any refresh is running, including one started by selectCategory or
     * refreshFeedSilently.
     */
    fun refreshFeed() {
        if (_isRefreshing.value) return
        viewModelScope.launch {
            _isRefreshing.value = true
            _errorMessage.value = null
            currentPage = 1
            isEndReached = false
            
            // Get old IDs before refresh
            val oldIds = posts.value.map { it.id }.toSet()
            // The category selected when the refresh starts, even if the user switches meanwhile
            val categoryId = _selectedCategory.value?.id
            
            try {
                repository.fetchCategories()
                repository.fetchPostsPage(1, categoryId, true)
                lastCategoryFetchTimes[categoryId] = System.currentTimeMillis()
                ConnectionStateTracker.recordSuccessOnline(getApplication())
                _lastUpdatedTime.value = System.currentTimeMillis()
                
                // Get new IDs after refresh, from the database: Room hands them to posts later
                val newIds = repository.getPostsFlow(categoryId).first().map { it.id }.toSet()
                // With no earlier ids, a plain success message is shown. Otherwise ids are
                // compared: old {1,2,3} and new {2,3,4} give added {4} and the new-items message,
                // while new {1,2,3} gives the up-to-date message.
                if (oldIds.isEmpty()) {
                    _refreshEventMessage.value = "اخبار با موفقیت دریافت شد."
                } else {
                    val addedIds = newIds - oldIds
                    if (addedIds.isNotEmpty()) {
                        _refreshEventMessage.value = "خبرها با موفقیت بروزرسانی شد و مطالب جدید اضافه شد!"
                    } else {
                        _refreshEventMessage.value = "مطلب جدیدی یافت نشد. اخبار بروز است."
                    }
                }
            } catch (e: Exception) {
                // The database keeps its previous rows, so the cached list stays visible, and
                // finally clears the refreshing flag on both paths.
                _errorMessage.value = "بروزرسانی زنده ناموفق بود. نمایش محتوای کش شده."
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    /**
     * Runs the same fetch as refreshFeed but passes false, leaves paging, errorMessage and
     * refreshEventMessage untouched, and drops any exception.
     */
    fun refreshFeedSilently() {
        if (_isRefreshing.value) return
        viewModelScope.launch {
            _isRefreshing.value = true
            val categoryId = _selectedCategory.value?.id
            try {
                repository.fetchCategories()
                repository.fetchPostsPage(1, categoryId, false)
                lastCategoryFetchTimes[categoryId] = System.currentTimeMillis()
                ConnectionStateTracker.recordSuccessOnline(getApplication())
                _lastUpdatedTime.value = System.currentTimeMillis()
            } catch (e: Exception) {
                // Ignore error in silent refresh to keep UX smooth
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    /**
     * The guard stops overlapping page loads and loads past the end. The fetched page size decides
     * the end: 10 items leave more pages possible, while 7 set isEndReached. A return@launch after
     * a category switch still runs finally, so isLoadingMore is always cleared.
     */
    fun loadMoreNews() {
        if (_isLoadingMore.value || isEndReached) return
        viewModelScope.launch {
            _isLoadingMore.value = true
            _errorMessage.value = null
            val nextPage = currentPage + 1
            val categoryId = _selectedCategory.value?.id
            try {
                val nextItems = repository.fetchPostsPage(nextPage, categoryId, false)
                // A category selected meanwhile has reset the paging for itself.
                if (_selectedCategory.value?.id != categoryId) return@launch
                if (nextItems.size < 10) {
                    isEndReached = true
                }
                currentPage = nextPage
            } catch (e: Exception) {
                _errorMessage.value = "امکان بارگذاری گزینه‌های بیشتر وجود ندارد."
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * The selection and the paging reset happen synchronously, so posts switches at once to cached
     * rows. lastFetch and now are captured before launch, and a key that was never fetched reads
     * as 0, which always triggers a fetch.
     */
    fun selectCategory(category: CategoryEntity?) {
        _selectedCategory.value = category
        currentPage = 1
        isEndReached = false

        val lastFetch = lastCategoryFetchTimes[category?.id] ?: 0L
        val now = System.currentTimeMillis()
        val tenMinutesInMs = 600000L

        // 1. Update the category thumbnail from the cached posts in the local database
        viewModelScope.launch {
            if (category != null) {
                try {
                    val cachedSubPosts = repository.getPostsFlow(category.id).first()
                    // Takes the first cached post, in flow order, whose featured image URL is
                    // non-empty; if there is none, the stored thumbnail is left alone.
                    val preloadedImg = cachedSubPosts.firstOrNull { it.featuredImageUrl.isNotEmpty() }?.featuredImageUrl
                    if (preloadedImg != null) {
                        database.newsDao().updateCategoryLastPostImageUrl(category.id, preloadedImg)
                    }
                } catch (e: Exception) {
                    // A failed local query only leaves the thumbnail unchanged
                }
            }

            // 2. Decide if we should run a NETWORK API fetch or load silently from DB
            if (now - lastFetch < tenMinutesInMs) {
                // Fetched recently: the cached posts are shown without a network call
            } else {
                // Last fetch is at least 10 minutes old; a refresh already running keeps its flag
                val ownsRefreshFlag = !_isRefreshing.value
                // The flag is set even when a refresh owns it, but finally clears it only if this
                // coroutine raised it from false, so an overlapping refresh is not ended early.
                _isRefreshing.value = true
                try {
                    repository.fetchPostsPage(1, category?.id, true)
                    lastCategoryFetchTimes[category?.id] = System.currentTimeMillis()
                } catch (e: Exception) {
                    // A failure leaves the fetch time unchanged, so the next selection of this
                    // category tries the network again.
                    _errorMessage.value = "دریافت اخبار دسته بندی ناموفق بود."
                } finally {
                    if (ownsRefreshFlag) _isRefreshing.value = false
                }
            }
        }
    }

    /**
     * Once written, the stored value overrides the system night mode each time the view model is
     * built.
     */
    fun toggleDarkMode() {
        val newValue = !_isDarkMode.value
        _isDarkMode.value = newValue
        prefs.edit().putBoolean("is_dark_mode", newValue).apply()
    }

    /**
     * The scale is stored as given; no range is enforced here.
     */
    fun setFontScale(scale: Float) {
        _fontScale.value = scale
        prefs.edit().putFloat("font_scale", scale).apply()
    }

    /**
     * A failed database write is only printed and never reaches errorMessage.
     */
    fun markPostAsRead(postId: Int) {
        viewModelScope.launch {
            try {
                database.newsDao().markPostAsRead(postId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    fun clearErrorMessage() {
        _errorMessage.value = null
    }
}
