/*
 * Room row holding a document's payload text, keyed per family.
 */
package ru.drabevan.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The same id may repeat across families, and a missing familyId becomes "local".
 */
@Entity(tableName = "documents", primaryKeys = ["id", "familyId"], indices = [Index("kind", "childId")])
data class DocumentEntity(
    val id: String,
    val kind: String,
    val childId: String,
    val payload: String,
    @ColumnInfo(defaultValue = "local")
    val familyId: String = "local",
)
