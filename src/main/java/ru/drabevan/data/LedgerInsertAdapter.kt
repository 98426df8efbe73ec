/*
 * Supplies Room with an insert into the ledger table, binding a LedgerEntity's six fields in
 * column order.
 */
package ru.drabevan.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LedgerInsertAdapter : EntityInsertAdapter<LedgerEntity>() {
  protected override fun createQuery(): String = "INSERT INTO `ledger` (`id`,`childId`,`delta`,`label`,`created`,`familyId`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LedgerEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.childId)
    // delta is converted with toLong() to go through bindLong, while created is bound as is.
    statement.bindLong(3, entity.delta.toLong())
    statement.bindText(4, entity.label)
    statement.bindLong(5, entity.created)
    statement.bindText(6, entity.familyId)
  }
}
