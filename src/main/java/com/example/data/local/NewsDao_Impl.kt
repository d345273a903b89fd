/*
 * Runs the SQL behind NewsDao against the Room database. Writes run through performSuspending
 * inside a transaction, and the single-row lookup runs read-only. The three list queries are Flows
 * from createFlow: each runs once when collected and again whenever Room's invalidation tracker
 * reports a write to the table it names. Every query prepares a statement, binds its arguments
 * from index 1, finds column positions by name, maps rows to entities and closes the statement in
 * finally. insertPosts wraps NewsDao's own default body in one transaction.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CategoryEntity
import com.example.data.model.NewsPostEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

class NewsDao_Impl(
	__db: RoomDatabase,
) : NewsDao {
	/**
	 * The database passed in by AppDatabase_Impl; every operation gets its connection through it.
	 */
	private val __db: RoomDatabase

	/**
	 * The insert adapters are created once here and reused for every insert call.
	 */
	private val __insertAdapterOfNewsPostEntity: EntityInsertAdapter<NewsPostEntity>

	private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity>
	init {
		this.__db = __db
		this.__insertAdapterOfNewsPostEntity = NewsPostInsertAdapter()
		this.__insertAdapterOfCategoryEntity = CategoryInsertAdapter()
	}

	/**
	 * The arguments after the database are read-only false and in-transaction true, so this single
	 * insert commits or rolls back as a unit.
	 */
	public override suspend fun insertPostDirect(post: NewsPostEntity): Unit = performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfNewsPostEntity.insert(_connection, post)
	}

	/**
	 * Writes the whole list on one connection inside one transaction, so either all categories are
	 * stored or, on failure, none are.
	 */
	public override suspend fun insertCategories(categories: List<CategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfCategoryEntity.insert(_connection, categories)
	}

	/**
	 * Runs NewsDao's default insertPosts inside a transaction, so all of its DAO calls share one
	 * connection and commit together; NewsDaoTest expects that re-inserting a post this way keeps
	 * its read mark.
	 */
	public override suspend fun insertPosts(posts: List<NewsPostEntity>): Unit = performInTransactionSuspending(__db) {
		super@NewsDao_Impl.insertPosts(posts)
	}

	/**
	 * The flow observes the posts table: any insert, update or delete there makes it run the query
	 * again and emit a fresh list.
	 */
	public override fun getAllPostsFlow(): Flow<List<NewsPostEntity>> {
		// Newest timestamp comes first; SQLite fixes no order for rows with equal timestamps.
		val _sql: String = "SELECT * FROM posts ORDER BY timestamp DESC"
		return createFlow(__db, false, arrayOf("posts")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				// Positions are looked up by name once per run, so the column order of SELECT *
				// does not matter; a missing column throws here before any row is read.
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfExcerpt: Int = getColumnIndexOrThrow(_stmt, "excerpt")
				val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
				val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
				val _columnIndexOfDateStr: Int = getColumnIndexOrThrow(_stmt, "dateStr")
				val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
				val _columnIndexOfCategoryName: Int = getColumnIndexOrThrow(_stmt, "categoryName")
				val _columnIndexOfFeaturedImageUrl: Int = getColumnIndexOrThrow(_stmt, "featuredImageUrl")
				val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
				val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
				val _result: MutableList<NewsPostEntity> = mutableListOf()
				// Each step moves to the next row and false ends the loop, so an empty table gives
				// an empty list rather than null.
				while (_stmt.step()) {
					val _item: NewsPostEntity
					val _tmpId: Int
					// Read as a 64-bit integer and narrowed to Int; a value outside Int's range
					// would wrap.
					_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpExcerpt: String
					_tmpExcerpt = _stmt.getText(_columnIndexOfExcerpt)
					val _tmpContent: String
					_tmpContent = _stmt.getText(_columnIndexOfContent)
					val _tmpLink: String
					_tmpLink = _stmt.getText(_columnIndexOfLink)
					val _tmpDateStr: String
					_tmpDateStr = _stmt.getText(_columnIndexOfDateStr)
					val _tmpCategoryId: Int
					_tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId).toInt()
					val _tmpCategoryName: String
					_tmpCategoryName = _stmt.getText(_columnIndexOfCategoryName)
					val _tmpFeaturedImageUrl: String
					_tmpFeaturedImageUrl = _stmt.getText(_columnIndexOfFeaturedImageUrl)
					val _tmpTimestamp: Long
					_tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
					val _tmpIsRead: Boolean
					val _tmp: Int
					// isRead is kept as an integer: 1 maps to true, 0 to false, and any other
					// nonzero value also to true.
					_tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
					_tmpIsRead = _tmp != 0
					_item = NewsPostEntity(_tmpId,_tmpTitle,_tmpExcerpt,_tmpContent,_tmpLink,_tmpDateStr,_tmpCategoryId,_tmpCategoryName,_tmpFeaturedImageUrl,_tmpTimestamp,_tmpIsRead)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * This still observes the whole posts table, so a write to any category re-runs the query,
	 * though only rows with the given categoryId are returned.
	 */
	public override fun getPostsByCategoryFlow(catId: Int): Flow<List<NewsPostEntity>> {
		val _sql: String = "SELECT * FROM posts WHERE categoryId = ? ORDER BY timestamp DESC"
		return createFlow(__db, false, arrayOf("posts")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				// SQLite parameters count from 1; catId fills the single ?.
				_stmt.bindLong(_argIndex, catId.toLong())
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfExcerpt: Int = getColumnIndexOrThrow(_stmt, "excerpt")
				val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
				val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
				val _columnIndexOfDateStr: Int = getColumnIndexOrThrow(_stmt, "dateStr")
				val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
				val _columnIndexOfCategoryName: Int = getColumnIndexOrThrow(_stmt, "categoryName")
				val _columnIndexOfFeaturedImageUrl: Int = getColumnIndexOrThrow(_stmt, "featuredImageUrl")
				val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
				val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
				val _result: MutableList<NewsPostEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: NewsPostEntity
					val _tmpId: Int
					_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpExcerpt: String
					_tmpExcerpt = _stmt.getText(_columnIndexOfExcerpt)
					val _tmpContent: String
					_tmpContent = _stmt.getText(_columnIndexOfContent)
					val _tmpLink: String
					_tmpLink = _stmt.getText(_columnIndexOfLink)
					val _tmpDateStr: String
					_tmpDateStr = _stmt.getText(_columnIndexOfDateStr)
					val _tmpCategoryId: Int
					_tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId).toInt()
					val _tmpCategoryName: String
					_tmpCategoryName = _stmt.getText(_columnIndexOfCategoryName)
					val _tmpFeaturedImageUrl: String
					_tmpFeaturedImageUrl = _stmt.getText(_columnIndexOfFeaturedImageUrl)
					val _tmpTimestamp: Long
					_tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
					val _tmpIsRead: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
					_tmpIsRead = _tmp != 0
					_item = NewsPostEntity(_tmpId,_tmpTitle,_tmpExcerpt,_tmpContent,_tmpLink,_tmpDateStr,_tmpCategoryId,_tmpCategoryName,_tmpFeaturedImageUrl,_tmpTimestamp,_tmpIsRead)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Runs read-only and outside a transaction; because id is the primary key, the query yields at
	 * most one row.
	 */
	public override suspend fun getPostById(id: Int): NewsPostEntity? {
		val _sql: String = "SELECT * FROM posts WHERE id = ?"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, id.toLong())
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfExcerpt: Int = getColumnIndexOrThrow(_stmt, "excerpt")
				val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
				val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
				val _columnIndexOfDateStr: Int = getColumnIndexOrThrow(_stmt, "dateStr")
				val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
				val _columnIndexOfCategoryName: Int = getColumnIndexOrThrow(_stmt, "categoryName")
				val _columnIndexOfFeaturedImageUrl: Int = getColumnIndexOrThrow(_stmt, "featuredImageUrl")
				val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
				val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
				val _result: NewsPostEntity?
				if (_stmt.step()) {
					val _tmpId: Int
					_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpExcerpt: String
					_tmpExcerpt = _stmt.getText(_columnIndexOfExcerpt)
					val _tmpContent: String
					_tmpContent = _stmt.getText(_columnIndexOfContent)
					val _tmpLink: String
					_tmpLink = _stmt.getText(_columnIndexOfLink)
					val _tmpDateStr: String
					_tmpDateStr = _stmt.getText(_columnIndexOfDateStr)
					val _tmpCategoryId: Int
					_tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId).toInt()
					val _tmpCategoryName: String
					_tmpCategoryName = _stmt.getText(_columnIndexOfCategoryName)
					val _tmpFeaturedImageUrl: String
					_tmpFeaturedImageUrl = _stmt.getText(_columnIndexOfFeaturedImageUrl)
					val _tmpTimestamp: Long
					_tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
					val _tmpIsRead: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
					_tmpIsRead = _tmp != 0
					_result = NewsPostEntity(_tmpId,_tmpTitle,_tmpExcerpt,_tmpContent,_tmpLink,_tmpDateStr,_tmpCategoryId,_tmpCategoryName,_tmpFeaturedImageUrl,_tmpTimestamp,_tmpIsRead)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Returns categories in ascending id order and emits again on any write to categories, but not
	 * on writes to posts.
	 */
	public override fun getAllCategoriesFlow(): Flow<List<CategoryEntity>> {
		val _sql: String = "SELECT * FROM categories ORDER BY id ASC"
		return createFlow(__db, false, arrayOf("categories")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
				val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
				val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
				val _columnIndexOfLastPostImageUrl: Int = getColumnIndexOrThrow(_stmt, "lastPostImageUrl")
				val _columnIndexOfParent: Int = getColumnIndexOrThrow(_stmt, "parent")
				val _result: MutableList<CategoryEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: CategoryEntity
					val _tmpId: Int
					_tmpId = _stmt.getLong(_columnIndexOfId).toInt()
					val _tmpName: String
					_tmpName = _stmt.getText(_columnIndexOfName)
					val _tmpSlug: String
					_tmpSlug = _stmt.getText(_columnIndexOfSlug)
					val _tmpCount: Int
					_tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
					val _tmpLastPostImageUrl: String
					_tmpLastPostImageUrl = _stmt.getText(_columnIndexOfLastPostImageUrl)
					val _tmpParent: Int
					_tmpParent = _stmt.getLong(_columnIndexOfParent).toInt()
					_item = CategoryEntity(_tmpId,_tmpName,_tmpSlug,_tmpCount,_tmpLastPostImageUrl,_tmpParent)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * An id that matches no row updates nothing and raises no error.
	 */
	public override suspend fun markPostAsRead(postId: Int) {
		val _sql: String = "UPDATE posts SET isRead = 1 WHERE id = ?"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, postId.toLong())
				// Executes the update; a write does not need the step's return value.
				_stmt.step()
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Changes only the row with the given id; other categories keep their URL, as NewsDaoTest
	 * checks.
	 */
	public override suspend fun updateCategoryLastPostImageUrl(categoryId: Int, imageUrl: String) {
		val _sql: String = "UPDATE categories SET lastPostImageUrl = ? WHERE id = ?"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				// imageUrl fills the first ? (the SET value) and categoryId the second (the
				// WHERE), in the order they appear in the SQL.
				_stmt.bindText(_argIndex, imageUrl)
				_argIndex = 2
				_stmt.bindLong(_argIndex, categoryId.toLong())
				_stmt.step()
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Deletes only that category's posts; the categories rows stay, and with no foreign keys in
	 * the schema nothing cascades.
	 */
	public override suspend fun clearPostsByCategory(catId: Int) {
		val _sql: String = "DELETE FROM posts WHERE categoryId = ?"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, catId.toLong())
				_stmt.step()
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Removes every post in one statement, after which collectors of the posts flows receive an
	 * empty list.
	 */
	public override suspend fun clearPosts() {
		val _sql: String = "DELETE FROM posts"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				_stmt.step()
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * Empties categories only; posts keep their categoryId and categoryName values.
	 */
	public override suspend fun clearCategories() {
		val _sql: String = "DELETE FROM categories"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				_stmt.step()
			} finally {
				_stmt.close()
			}
		}
	}

	public companion object {
		/**
		 * These queries use no type converters; AppDatabase_Impl reports this list to Room.
		 */
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
