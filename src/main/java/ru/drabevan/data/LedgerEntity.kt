/*
 * Room row for one signed balance change of a child, stored per family.
 */
package ru.drabevan.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key lets one id exist in several families, and the childId index speeds lookups by
 * child.
 */
@Entity(tableName = "ledger", primaryKeys = ["id", "familyId"], indices = [Index("childId")])
data class LedgerEntity(
    val id: String,
    val childId: String,
    val delta: Long,
    val label: String,
    val created: Long,
    @ColumnInfo(defaultValue = "local")
    val familyId: String = "local",
)
