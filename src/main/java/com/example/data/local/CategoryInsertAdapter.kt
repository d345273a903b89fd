/*
 * Binds a CategoryEntity's six fields to an insert-or-replace statement on the categories table,
 * so a row with an existing id is overwritten.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CategoryEntity

class CategoryInsertAdapter() : EntityInsertAdapter<CategoryEntity>() {
	protected override fun createQuery(): String = "INSERT OR REPLACE INTO `categories` (`id`,`name`,`slug`,`count`,`lastPostImageUrl`,`parent`) VALUES (?,?,?,?,?,?)"

	protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
		// Indexes are 1-based and must follow the column order in createQuery.
		statement.bindLong(1, entity.id.toLong())
		statement.bindText(2, entity.name)
		statement.bindText(3, entity.slug)
		statement.bindLong(4, entity.count.toLong())
		statement.bindText(5, entity.lastPostImageUrl)
		statement.bindLong(6, entity.parent.toLong())
	}
}
