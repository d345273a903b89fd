/*
 * Concrete Room database behind AppDatabase. When the file is opened, Room calls
 * createOpenDelegate: it creates the two tables on a fresh file, starts change tracking on each
 * open and checks that the existing tables match the expected columns. The invalidation tracker
 * watches posts and categories, and NewsDao_Impl's flows rely on it to query again after writes.
 * newsDao hands out one lazily built NewsDao_Impl per database instance.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

class AppDatabase_Impl : AppDatabase() {
	/**
	 * Built on the first newsDao call and reused afterwards; Kotlin's default lazy is
	 * synchronized, so concurrent callers get the same DAO.
	 */
	private val _newsDao: Lazy<NewsDao> = lazy {
		NewsDao_Impl(this)
	}

	protected override fun createOpenDelegate(): RoomOpenDelegate {
		// Version 1 matches the @Database annotation, and both identity strings are the same value
		// that createAllTables writes into room_master_table.
		val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "83680f09d26fa407a5ae40ead3921c48", "83680f09d26fa407a5ae40ead3921c48") {
			public override fun createAllTables(connection: SQLiteConnection) {
				// Every column is NOT NULL and id is the only key; the Boolean isRead is stored as
				// INTEGER, and NewsDao_Impl reads any nonzero value back as true.
				connection.execSQL("CREATE TABLE IF NOT EXISTS `posts` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `excerpt` TEXT NOT NULL, `content` TEXT NOT NULL, `link` TEXT NOT NULL, `dateStr` TEXT NOT NULL, `categoryId` INTEGER NOT NULL, `categoryName` TEXT NOT NULL, `featuredImageUrl` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, PRIMARY KEY(`id`))")
				connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `slug` TEXT NOT NULL, `count` INTEGER NOT NULL, `lastPostImageUrl` TEXT NOT NULL, `parent` INTEGER NOT NULL, PRIMARY KEY(`id`))")
				// Room's own bookkeeping table; its single fixed row holds the identity string and
				// is replaced whenever the tables are created.
				connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
				connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '83680f09d26fa407a5ae40ead3921c48')")
			}

			// Only the two entity tables are dropped; room_master_table stays.
			public override fun dropAllTables(connection: SQLiteConnection) {
				connection.execSQL("DROP TABLE IF EXISTS `posts`")
				connection.execSQL("DROP TABLE IF EXISTS `categories`")
			}

			public override fun onCreate(connection: SQLiteConnection) {
			}

			// Starts invalidation tracking on this connection, which the DAO's flows depend on to
			// learn of writes.
			public override fun onOpen(connection: SQLiteConnection) {
				internalInitInvalidationTracker(connection)
			}

			public override fun onPreMigrate(connection: SQLiteConnection) {
				dropFtsSyncTriggers(connection)
			}

			public override fun onPostMigrate(connection: SQLiteConnection) {
			}

			// Builds the expected description of each table, reads the actual one from the
			// connection and compares the two; the first mismatch fails the open with both
			// descriptions in the message, and posts is checked before categories.
			public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
				val _columnsPosts: MutableMap<String, TableInfo.Column> = mutableMapOf()
				// The arguments are name, SQL type, not-null, position in the primary key (1 for
				// id, 0 for every other column) and no default value.
				_columnsPosts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsPosts.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsPosts.put("excerpt", TableInfo.Column("excerpt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsPosts.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsPosts.put("link", TableInfo.Column("link", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsPosts.put("dateStr", TableInfo.Column("dateStr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsPosts.put("categoryId", TableInfo.Column("categoryId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsPosts.put("categoryName", TableInfo.Column("categoryName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsPosts.put("featuredImageUrl", TableInfo.Column("featuredImageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsPosts.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsPosts.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				val _foreignKeysPosts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesPosts: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoPosts: TableInfo = TableInfo("posts", _columnsPosts, _foreignKeysPosts, _indicesPosts)
				val _existingPosts: TableInfo = read(connection, "posts")
				// Equality covers columns, foreign keys and indices; both expected sets are empty
				// here, so an extra index in the file also counts as a mismatch.
				if (!_infoPosts.equals(_existingPosts)) {
					return RoomOpenDelegate.ValidationResult(false, """posts(com.example.data.model.NewsPostEntity).
						| Expected:
						|""".trimMargin() + _infoPosts + """
						|
						| Found:
						|""".trimMargin() + _existingPosts)
				}
				val _columnsCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
				_columnsCategories.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsCategories.put("slug", TableInfo.Column("slug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsCategories.put("count", TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsCategories.put("lastPostImageUrl", TableInfo.Column("lastPostImageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				_columnsCategories.put("parent", TableInfo.Column("parent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
				val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
				val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories)
				val _existingCategories: TableInfo = read(connection, "categories")
				if (!_infoCategories.equals(_existingCategories)) {
					return RoomOpenDelegate.ValidationResult(false, """categories(com.example.data.model.CategoryEntity).
						| Expected:
						|""".trimMargin() + _infoCategories + """
						|
						| Found:
						|""".trimMargin() + _existingCategories)
				}
				// Both tables match, so opening proceeds.
				return RoomOpenDelegate.ValidationResult(true, null)
			}
		}
		return _openDelegate
	}

	protected override fun createInvalidationTracker(): InvalidationTracker {
		val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
		val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
		// No shadow tables and no views; only the two entity tables are tracked.
		return InvalidationTracker(this, _shadowTablesMap, _viewTables, "posts", "categories")
	}

	public override fun clearAllTables() {
		// false says there are no foreign keys to account for while every row of both tables is
		// deleted.
		super.performClear(false, "posts", "categories")
	}

	protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
		val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
		// The DAO needs no type converters, so its list is empty.
		_typeConvertersMap.put(NewsDao::class, NewsDao_Impl.getRequiredConverters())
		return _typeConvertersMap
	}

	public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
		val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
		// No auto-migrations are declared, so this set and the migration list below are empty.
		return _autoMigrationSpecsSet
	}

	public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
		val _autoMigrations: MutableList<Migration> = mutableListOf()
		return _autoMigrations
	}

	/**
	 * Returns the lazily built DAO, the same instance on every call.
	 */
	public override fun newsDao(): NewsDao = _newsDao.value
}
