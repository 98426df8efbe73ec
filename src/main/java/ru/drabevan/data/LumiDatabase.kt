/*
 * Declares the Room database over documents, ledger and outbox at schema version 2, along with the
 * step from version 1. The migration moves the old tables to a per-family layout. familyId joins
 * the primary key with default 'local', existing rows are copied into the family 'local', and the
 * outbox table is created empty.
 */
package ru.drabevan.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [DocumentEntity::class, LedgerEntity::class, OutboxEntity::class], version = 2, exportSchema = false)
abstract class LumiDatabase : RoomDatabase() {
    abstract fun dao(): LumiDao

    companion object {
        // v1 хранил документы и проводки без разбиения по семьям.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite cannot change a primary key in place, so each table is rebuilt by create,
                // copy, drop and rename. familyId is left out of the copy so old rows take
                // 'local'.
                db.execSQL("CREATE TABLE documents_new(id TEXT NOT NULL, kind TEXT NOT NULL, childId TEXT NOT NULL, payload TEXT NOT NULL, familyId TEXT NOT NULL DEFAULT 'local', PRIMARY KEY(id,familyId))")
                db.execSQL("INSERT INTO documents_new(id,kind,childId,payload) SELECT id,kind,childId,payload FROM documents")
                db.execSQL("DROP TABLE documents")
                db.execSQL("ALTER TABLE documents_new RENAME TO documents")
                // The index is recreated after the rename because dropping the old table dropped
                // its indexes. Its name and columns must match what Room checks on open.
                db.execSQL("CREATE INDEX index_documents_kind_childId ON documents(kind,childId)")

                db.execSQL("CREATE TABLE ledger_new(id TEXT NOT NULL, childId TEXT NOT NULL, delta INTEGER NOT NULL, label TEXT NOT NULL, created INTEGER NOT NULL, familyId TEXT NOT NULL DEFAULT 'local', PRIMARY KEY(id,familyId))")
                db.execSQL("INSERT INTO ledger_new(id,childId,delta,label,created) SELECT id,childId,delta,label,created FROM ledger")
                db.execSQL("DROP TABLE ledger")
                db.execSQL("ALTER TABLE ledger_new RENAME TO ledger")
                db.execSQL("CREATE INDEX index_ledger_childId ON ledger(childId)")

                db.execSQL("CREATE TABLE outbox(id TEXT NOT NULL, familyId TEXT NOT NULL, role TEXT NOT NULL, payload TEXT NOT NULL, documentIds TEXT NOT NULL, ledgerIds TEXT NOT NULL, created INTEGER NOT NULL, PRIMARY KEY(id,familyId))")
                db.execSQL("CREATE INDEX index_outbox_familyId_created ON outbox(familyId,created)")
            }
        }
    }
}
