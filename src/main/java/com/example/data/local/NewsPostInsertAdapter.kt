/*
 * Binds a NewsPostEntity's eleven fields, in column order, to an insert-or-replace statement on
 * the posts table, so a row with an existing id is fully overwritten.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.example.data.model.NewsPostEntity

class NewsPostInsertAdapter() : EntityInsertAdapter<NewsPostEntity>() {
	protected override fun createQuery(): String = "INSERT OR REPLACE INTO `posts` (`id`,`title`,`excerpt`,`content`,`link`,`dateStr`,`categoryId`,`categoryName`,`featuredImageUrl`,`timestamp`,`isRead`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

	protected override fun bind(statement: SQLiteStatement, entity: NewsPostEntity) {
		statement.bindLong(1, entity.id.toLong())
		statement.bindText(2, entity.title)
		statement.bindText(3, entity.excerpt)
		statement.bindText(4, entity.content)
		statement.bindText(5, entity.link)
		statement.bindText(6, entity.dateStr)
		statement.bindLong(7, entity.categoryId.toLong())
		statement.bindText(8, entity.categoryName)
		statement.bindText(9, entity.featuredImageUrl)
		statement.bindLong(10, entity.timestamp)
		// SQLite has no boolean type, so isRead is stored as 1 or 0, matching the isRead = 1
		// update in NewsDao.
		statement.bindLong(11, if (entity.isRead) 1L else 0L)
	}
}
