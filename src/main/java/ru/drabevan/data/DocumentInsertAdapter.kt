/*
 * Supplies Room with an insert into the documents table and fills its five placeholders from a
 * DocumentEntity's fields.
 */
package ru.drabevan.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DocumentInsertAdapter : EntityInsertAdapter<DocumentEntity>() {
  protected override fun createQuery(): String = "INSERT INTO `documents` (`id`,`kind`,`childId`,`payload`,`familyId`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DocumentEntity) {
    // Indexes start at 1 and follow the column order in createQuery.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.kind)
    statement.bindText(3, entity.childId)
    statement.bindText(4, entity.payload)
    statement.bindText(5, entity.familyId)
  }
}
