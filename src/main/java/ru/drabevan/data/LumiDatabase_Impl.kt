package ru.drabevan.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LumiDatabase_Impl : LumiDatabase() {
  private val _lumiDao: Lazy<LumiDao> = lazy {
    LumiDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "5809c439b119dc34b6125c392e1342bb", "428296104341750d7b88d714ff00f53a") {
      public override fun createAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `documents` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `childId` TEXT NOT NULL, `payload` TEXT NOT NULL, `familyId` TEXT NOT NULL DEFAULT 'local', PRIMARY KEY(`id`, `familyId`))")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_documents_kind_childId` ON `documents` (`kind`, `childId`)")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ledger` (`id` TEXT NOT NULL, `childId` TEXT NOT NULL, `delta` INTEGER NOT NULL, `label` TEXT NOT NULL, `created` INTEGER NOT NULL, `familyId` TEXT NOT NULL DEFAULT 'local', PRIMARY KEY(`id`, `familyId`))")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_ledger_childId` ON `ledger` (`childId`)")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `outbox` (`id` TEXT NOT NULL, `familyId` TEXT NOT NULL, `role` TEXT NOT NULL, `payload` TEXT NOT NULL, `documentIds` TEXT NOT NULL, `ledgerIds` TEXT NOT NULL, `created` INTEGER NOT NULL, PRIMARY KEY(`id`, `familyId`))")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_outbox_familyId_created` ON `outbox` (`familyId`, `created`)")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5809c439b119dc34b6125c392e1342bb')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `documents`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ledger`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `outbox`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        DBUtil.dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsDocuments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDocuments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("childId", TableInfo.Column("childId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("familyId", TableInfo.Column("familyId", "TEXT", true, 2, "'local'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDocuments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDocuments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDocuments.add(TableInfo.Index("index_documents_kind_childId", false, listOf("kind", "childId"), listOf("ASC", "ASC")))
        val _infoDocuments: TableInfo = TableInfo("documents", _columnsDocuments, _foreignKeysDocuments, _indicesDocuments)
        val _existingDocuments: TableInfo = read(connection, "documents")
        if (!_infoDocuments.equals(_existingDocuments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |documents(ru.drabevan.data.DocumentEntity).
              | Expected:
              |""".trimMargin() + _infoDocuments + """
              |
              | Found:
              |""".trimMargin() + _existingDocuments)
        }
        val _columnsLedger: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLedger.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLedger.put("childId", TableInfo.Column("childId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLedger.put("delta", TableInfo.Column("delta", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLedger.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLedger.put("created", TableInfo.Column("created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLedger.put("familyId", TableInfo.Column("familyId", "TEXT", true, 2, "'local'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLedger: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLedger: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLedger.add(TableInfo.Index("index_ledger_childId", false, listOf("childId"), listOf("ASC")))
        val _infoLedger: TableInfo = TableInfo("ledger", _columnsLedger, _foreignKeysLedger, _indicesLedger)
        val _existingLedger: TableInfo = read(connection, "ledger")
        if (!_infoLedger.equals(_existingLedger)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ledger(ru.drabevan.data.LedgerEntity).
              | Expected:
              |""".trimMargin() + _infoLedger + """
              |
              | Found:
              |""".trimMargin() + _existingLedger)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("familyId", TableInfo.Column("familyId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("documentIds", TableInfo.Column("documentIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("ledgerIds", TableInfo.Column("ledgerIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("created", TableInfo.Column("created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutbox.add(TableInfo.Index("index_outbox_familyId_created", false, listOf("familyId", "created"), listOf("ASC", "ASC")))
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(ru.drabevan.data.OutboxEntity).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "documents", "ledger", "outbox")
  }

  public override fun clearAllTables() {
    super.performClear(false, "documents", "ledger", "outbox")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LumiDao::class, LumiDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): LumiDao = _lumiDao.value
}
