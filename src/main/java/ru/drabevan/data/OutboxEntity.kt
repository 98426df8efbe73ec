package ru.drabevan.data

import androidx.room.Entity
import androidx.room.Index

/**
 * Исходящее событие семьи, ожидающее отправки.
 */
@Entity(tableName = "outbox", primaryKeys = ["id", "familyId"], indices = [Index("familyId", "created")])
data class OutboxEntity(
    val id: String,
    val familyId: String,
    val role: String,
    val payload: String,
    val documentIds: String,
    val ledgerIds: String,
    val created: Long,
)
