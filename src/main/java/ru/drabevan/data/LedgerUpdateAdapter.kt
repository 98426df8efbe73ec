/*
 * Updates one ledger row from a LedgerEntity, rewriting all six columns and locating the row by
 * the entity's id and familyId.
 */
package ru.drabevan.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class LedgerUpdateAdapter : EntityDeleteOrUpdateAdapter<LedgerEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `ledger` SET `id` = ?,`childId` = ?,`delta` = ?,`label` = ?,`created` = ?,`familyId` = ? WHERE `id` = ? AND `familyId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: LedgerEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.childId)
    statement.bindLong(3, entity.delta.toLong())
    statement.bindText(4, entity.label)
    statement.bindLong(5, entity.created)
    statement.bindText(6, entity.familyId)
    // Slots 7 and 8 fill the WHERE clause, so an entity whose familyId does not match the stored
    // row changes nothing.
    statement.bindText(7, entity.id)
    statement.bindText(8, entity.familyId)
  }
}
