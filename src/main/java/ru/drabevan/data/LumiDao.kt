/*
 * Room access layer for three tables: documents, a per-child ledger of signed deltas, and an
 * outbox of pending events. Every query is scoped by familyId, which defaults to "local" wherever
 * a default is given, so the same id can exist separately in each family.
 */
package ru.drabevan.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LumiDao {
    /**
     * An empty childId turns off the child filter: documents("x") returns every row of kind x in
     * the family, while childId "c1" keeps only that child's rows.
     */
    @Query("SELECT * FROM documents WHERE kind = :kind AND (:childId = '' OR childId = :childId) AND familyId = :familyId")
    suspend fun documents(kind: String, childId: String = "", familyId: String = "local"): List<DocumentEntity>

    @Query("SELECT * FROM documents WHERE id = :id AND familyId = :familyId LIMIT 1")
    suspend fun document(id: String, familyId: String = "local"): DocumentEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(document: DocumentEntity)

    @Query("DELETE FROM documents WHERE id = :id AND familyId = :familyId")
    suspend fun delete(id: String, familyId: String = "local")

    @Query("SELECT * FROM ledger WHERE childId = :childId AND familyId = :familyId ORDER BY created DESC")
    suspend fun ledger(childId: String, familyId: String = "local"): List<LedgerEntity>

    /**
     * IFNULL turns the null sum for a child with no entries into 0; deltas 5 and -2 give 3.
     */
    @Query("SELECT IFNULL(SUM(delta),0) FROM ledger WHERE childId = :childId AND familyId = :familyId")
    suspend fun balance(childId: String, familyId: String = "local"): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: LedgerEntity)

    @Query("DELETE FROM documents WHERE familyId = :familyId")
    suspend fun clearDocuments(familyId: String)

    @Query("DELETE FROM ledger WHERE familyId = :familyId")
    suspend fun clearLedger(familyId: String)

    @Query("SELECT * FROM documents WHERE familyId = :familyId")
    suspend fun allDocuments(familyId: String): List<DocumentEntity>

    @Query("SELECT * FROM ledger WHERE familyId = :familyId")
    suspend fun allLedger(familyId: String): List<LedgerEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM ledger WHERE id = :id AND familyId = :familyId)")
    suspend fun eventExists(id: String, familyId: String = "local"): Boolean

    /**
     * Behaves the same as insert: an entry with an existing (id, familyId) replaces the stored
     * one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun mergeEntry(entry: LedgerEntity)

    /**
     * With no conflict strategy, a repeated (id, familyId) aborts with a constraint error instead
     * of replacing the row.
     */
    @Insert
    suspend fun enqueue(event: OutboxEntity)

    @Query("SELECT * FROM outbox WHERE familyId = :familyId ORDER BY created")
    suspend fun pending(familyId: String): List<OutboxEntity>

    @Query("DELETE FROM outbox WHERE id IN (:ids) AND familyId = :familyId")
    suspend fun acknowledge(ids: List<String>, familyId: String)
}
