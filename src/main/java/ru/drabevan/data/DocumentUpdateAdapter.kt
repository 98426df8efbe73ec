/*
 * Updates one documents row from a DocumentEntity, writing all five columns and matching the row
 * by id and familyId.
 */
package ru.drabevan.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class DocumentUpdateAdapter : EntityDeleteOrUpdateAdapter<DocumentEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `documents` SET `id` = ?,`kind` = ?,`childId` = ?,`payload` = ?,`familyId` = ? WHERE `id` = ? AND `familyId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: DocumentEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.kind)
    statement.bindText(3, entity.childId)
    statement.bindText(4, entity.payload)
    statement.bindText(5, entity.familyId)
    // Slots 6 and 7 feed the WHERE clause, so a row whose familyId differs from the entity's stays
    // unchanged.
    statement.bindText(6, entity.id)
    statement.bindText(7, entity.familyId)
  }
}
