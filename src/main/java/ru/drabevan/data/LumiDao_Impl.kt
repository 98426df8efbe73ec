/*
 * Implements LumiDao with raw SQLite statements over three tables: documents, ledger and outbox.
 * Every query uses list, which prepares, binds, steps and maps rows on a read-only connection.
 * Every change uses write, which runs in a transaction on a writable connection, either through an
 * insert adapter or through execute. bindAll binds arguments by position, so the order of
 * arguments must match the order in which placeholders first appear.
 */
package ru.drabevan.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * LumiDao in the form Room generates for LumiDatabase_Impl. The @Query SQL is used as written:
 * SQLite numbers named parameters by first appearance, and a repeated name shares its number.
 */
class LumiDao_Impl(private val db: RoomDatabase) : LumiDao {
    /**
     * Replaces by conflict, so saving a document whose id already exists overwrites it.
     */
    private val replaceDocument = object : EntityInsertAdapter<DocumentEntity>() {
        override fun createQuery() = "INSERT OR REPLACE INTO `documents` (`id`,`kind`,`childId`,`payload`,`familyId`) VALUES (?,?,?,?,?)"
        override fun bind(statement: SQLiteStatement, entity: DocumentEntity) = statement.bindAll(
            entity.id, entity.kind, entity.childId, entity.payload, entity.familyId)
    }
    /**
     * Serves both insert and mergeEntry, so a ledger entry whose id already exists is overwritten
     * rather than added again.
     */
    private val replaceLedger = object : EntityInsertAdapter<LedgerEntity>() {
        override fun createQuery() = "INSERT OR REPLACE INTO `ledger` (`id`,`childId`,`delta`,`label`,`created`,`familyId`) VALUES (?,?,?,?,?,?)"
        override fun bind(statement: SQLiteStatement, entity: LedgerEntity) = statement.bindAll(
            entity.id, entity.childId, entity.delta, entity.label, entity.created, entity.familyId)
    }
    /**
     * A plain INSERT, unlike the other two adapters, so an existing outbox row is never
     * overwritten.
     */
    private val insertOutbox = object : EntityInsertAdapter<OutboxEntity>() {
        override fun createQuery() = "INSERT INTO `outbox` (`id`,`familyId`,`role`,`payload`,`documentIds`,`ledgerIds`,`created`) VALUES (?,?,?,?,?,?,?)"
        override fun bind(statement: SQLiteStatement, entity: OutboxEntity) = statement.bindAll(
            entity.id, entity.familyId, entity.role, entity.payload, entity.documentIds, entity.ledgerIds, entity.created)
    }

    /**
     * An empty childId matches every child. The parameters are numbered :kind=1, :childId=2 (used
     * twice) and :familyId=3, which matches the three arguments.
     */
    override suspend fun documents(kind: String, childId: String, familyId: String): List<DocumentEntity> =
        list("SELECT * FROM documents WHERE kind = :kind AND (:childId = '' OR childId = :childId) AND familyId = :familyId", kind, childId, familyId) { it.document() }

    /**
     * Null when no row matches.
     */
    override suspend fun document(id: String, familyId: String): DocumentEntity? =
        list("SELECT * FROM documents WHERE id = :id AND familyId = :familyId LIMIT 1", id, familyId) { it.document() }.firstOrNull()

    /**
     * The adapter binds the entity's fields and runs the insert on the write connection.
     */
    override suspend fun save(document: DocumentEntity) = write { replaceDocument.insert(it, document) }

    override suspend fun delete(id: String, familyId: String) =
        execute("DELETE FROM documents WHERE id = :id AND familyId = :familyId", id, familyId)

    /**
     * Newest entries come first.
     */
    override suspend fun ledger(childId: String, familyId: String): List<LedgerEntity> =
        list("SELECT * FROM ledger WHERE childId = :childId AND familyId = :familyId ORDER BY created DESC", childId, familyId) { it.ledgerEntry() }

    /**
     * IFNULL turns an empty ledger into 0, and an aggregate always returns one row, so first() has
     * a value.
     */
    override suspend fun balance(childId: String, familyId: String): Long =
        list("SELECT IFNULL(SUM(delta),0) FROM ledger WHERE childId = :childId AND familyId = :familyId", childId, familyId) { it.getLong(0) }.first()

    override suspend fun insert(entry: LedgerEntity) = write { replaceLedger.insert(it, entry) }

    override suspend fun clearDocuments(familyId: String) = execute("DELETE FROM documents WHERE familyId = :familyId", familyId)

    override suspend fun clearLedger(familyId: String) = execute("DELETE FROM ledger WHERE familyId = :familyId", familyId)

    override suspend fun allDocuments(familyId: String): List<DocumentEntity> =
        list("SELECT * FROM documents WHERE familyId = :familyId", familyId) { it.document() }

    override suspend fun allLedger(familyId: String): List<LedgerEntity> =
        list("SELECT * FROM ledger WHERE familyId = :familyId", familyId) { it.ledgerEntry() }

    /**
     * EXISTS yields 1 or 0, which becomes true or false.
     */
    override suspend fun eventExists(id: String, familyId: String): Boolean =
        list("SELECT EXISTS(SELECT 1 FROM ledger WHERE id = :id AND familyId = :familyId)", id, familyId) { it.getLong(0) != 0L }.first()

    override suspend fun mergeEntry(entry: LedgerEntity) = write { replaceLedger.insert(it, entry) }

    override suspend fun enqueue(event: OutboxEntity) = write { insertOutbox.insert(it, event) }

    /**
     * Ordered oldest first, so outbox events come back in the order they were created.
     */
    override suspend fun pending(familyId: String): List<OutboxEntity> =
        list("SELECT * FROM outbox WHERE familyId = :familyId ORDER BY created", familyId) {
            OutboxEntity(it.text("id"), it.text("familyId"), it.text("role"), it.text("payload"),
                it.text("documentIds"), it.text("ledgerIds"), it.long("created"))
        }

    // Room expands the list parameter (:ids) into one placeholder per id.
    override suspend fun acknowledge(ids: List<String>, familyId: String) = execute(
        "DELETE FROM outbox WHERE id IN (${ids.joinToString(",") { "?" }}) AND familyId = ?", *(ids + familyId).toTypedArray())

    /**
     * Reads on a read-only connection outside a transaction; use closes the statement even if
     * mapping a row throws.
     */
    private suspend fun <T> list(sql: String, vararg args: Any, row: (SQLiteStatement) -> T): List<T> =
        performSuspending(db, true, false) { connection ->
            connection.prepare(sql).use { statement ->
                statement.bindAll(*args)
                // step() advances one row per call and returns false after the last row.
                buildList { while (statement.step()) add(row(statement)) }
            }
        }

    /**
     * A single step() runs the DELETE; no rows are read back.
     */
    private suspend fun execute(sql: String, vararg args: Any) =
        write { connection -> connection.prepare(sql).use { it.bindAll(*args); it.step() } }

    /**
     * Runs on a writable connection inside a transaction, so a failing statement leaves no partial
     * change.
     */
    private suspend fun write(block: (SQLiteConnection) -> Unit) = performSuspending(db, false, true, block)

    /**
     * SQLite parameters are 1-based. A Long is bound as an integer and anything else is cast to
     * String, so any other type throws ClassCastException.
     */
    private fun SQLiteStatement.bindAll(vararg args: Any) = args.forEachIndexed { index, value ->
        if (value is Long) bindLong(index + 1, value) else bindText(index + 1, value as String)
    }

    /**
     * Columns are looked up by name, and a missing column throws.
     */
    private fun SQLiteStatement.text(column: String) = getText(getColumnIndexOrThrow(this, column))
    private fun SQLiteStatement.long(column: String) = getLong(getColumnIndexOrThrow(this, column))
    private fun SQLiteStatement.document() =
        DocumentEntity(text("id"), text("kind"), text("childId"), text("payload"), text("familyId"))
    private fun SQLiteStatement.ledgerEntry() =
        LedgerEntity(text("id"), text("childId"), long("delta"), text("label"), long("created"), text("familyId"))

    companion object {
        // The DAO uses no type converters, so the list is empty.
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

/** Kotlin cannot name the Java facades androidx.sqlite.SQLite and androidx.room.util.DBUtil that LumiDatabase_Impl calls. */
internal object SQLite {
    /**
     * Delegates to the androidx.sqlite execSQL extension.
     */
    fun execSQL(connection: SQLiteConnection, sql: String) = connection.execSQL(sql)
}

internal object DBUtil {
    /**
     * Delegates to the Room utility that removes FTS sync triggers.
     */
    fun dropFtsSyncTriggers(connection: SQLiteConnection) = androidx.room.util.dropFtsSyncTriggers(connection)
}
