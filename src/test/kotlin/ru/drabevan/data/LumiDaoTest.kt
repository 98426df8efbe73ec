/*
 * Runs the Room DAO, the credential store and the HTTP client under Robolectric against one
 * on-disk database name, "t.db". The database is built lazily, so a test can first write a raw
 * version-1 file at that path and have Room migrate it on the first DAO call. Document and ledger
 * calls take an optional trailing family argument that keeps those rows apart from the default
 * scope, while outbox rows are always queried per family.
 */
package ru.drabevan.data

import android.app.Application
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LumiDaoTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Lazy so that nothing opens "t.db" until the first DAO call; the migration test relies on
     * this to create its version-1 schema first.
     */
    private val db by lazy {
        Room.databaseBuilder(context, LumiDatabase::class.java, "t.db").addMigrations(LumiDatabase.MIGRATION_1_2).build()
    }
    private val dao by lazy { db.dao() }

    /**
     * Touching db here builds it even in tests that never used the DAO, so every test ends with a
     * closed database.
     */
    @After fun close() = db.close()

    /**
     * Saving the same id twice keeps only the last payload ("2"). The save with "fam" lands in a
     * separate family scope: default lookups still see "2", and deleting "child:a" leaves the
     * family copy. The list is sorted because the query order is not asserted.
     */
    @Test fun documentsReplaceAndFilterByChildAndFamily() = runBlocking {
        dao.save(DocumentEntity("child:a", "child", "a", "1"))
        dao.save(DocumentEntity("child:a", "child", "a", "2"))
        dao.save(DocumentEntity("child:b", "child", "b", "3"))
        dao.save(DocumentEntity("child:a", "child", "a", "f", "fam"))
        assertEquals("2", dao.document("child:a")?.payload)
        assertEquals(listOf("2", "3"), dao.documents("child").map { it.payload }.sorted())
        assertEquals(listOf("3"), dao.documents("child", "b").map { it.payload })
        dao.delete("child:a")
        assertNull(dao.document("child:a"))
        assertEquals("f", dao.document("child:a", "fam")?.payload)
    }

    /**
     * The expected balance is 8 = 5 + 3. Merging "a:2" replaces its 7 rather than adding to it,
     * and the 100 written under "fam" is outside the default scope. The ledger lists newer created
     * values first (2 before 1).
     */
    @Test fun ledgerBalanceCountsReplacedEntriesOnce() = runBlocking {
        assertEquals(0L, dao.balance("a"))
        dao.insert(LedgerEntity("a:1", "a", 5, "read", 1))
        dao.insert(LedgerEntity("a:2", "a", 7, "math", 2))
        dao.mergeEntry(LedgerEntity("a:2", "a", 3, "math", 2))
        dao.insert(LedgerEntity("a:3", "a", 100, "other family", 3, "fam"))
        assertEquals(8L, dao.balance("a"))
        assertEquals(listOf("a:2", "a:1"), dao.ledger("a").map { it.id })
        assertTrue(dao.eventExists("a:1"))
        assertFalse(dao.eventExists("a:1", "fam"))
    }

    /**
     * Rows are enqueued with created 3, 1, 2, yet pending returns e1, e2, e3, so pending is
     * ordered by created. The inner runBlocking is needed because assertThrows takes a plain
     * lambda.
     */
    @Test fun outboxKeepsOrderRefusesDuplicatesAndAcknowledges() = runBlocking {
        listOf(3L, 1L, 2L).forEach { dao.enqueue(OutboxEntity("e$it", "fam", "child", "{}", "[]", "[]", it)) }
        assertThrows(SQLiteConstraintException::class.java) {
            runBlocking { dao.enqueue(OutboxEntity("e1", "fam", "child", "{}", "[]", "[]", 9)) }
        }
        assertEquals(listOf("e1", "e2", "e3"), dao.pending("fam").map { it.id })
        dao.acknowledge(listOf("e1", "e3"), "fam")
        assertEquals(listOf("e2"), dao.pending("fam").map { it.id })
    }

    @Test fun migrationMovesVersion1RowsIntoLocalFamily() = runBlocking {
        // The raw version-1 tables have no family column. The parent folder is created because it
        // may not exist before Room runs. Setting version 1 makes Room apply MIGRATION_1_2, after
        // which the old rows read back through the default scope: payload "{}" and balance 4.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("t.db").also { it.parentFile?.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE documents(id TEXT NOT NULL PRIMARY KEY, kind TEXT NOT NULL, childId TEXT NOT NULL, payload TEXT NOT NULL)")
            it.execSQL("CREATE TABLE ledger(id TEXT NOT NULL PRIMARY KEY, childId TEXT NOT NULL, delta INTEGER NOT NULL, label TEXT NOT NULL, created INTEGER NOT NULL)")
            it.execSQL("INSERT INTO documents VALUES('child:a','child','a','{}')")
            it.execSQL("INSERT INTO ledger VALUES('a:1','a',4,'read',1)")
            it.version = 1
        }
        assertEquals("{}", dao.document("child:a")?.payload)
        assertEquals(4L, dao.balance("a"))
    }

    /**
     * After sealing with "1234" and locking, a fresh store over the same name restores the child
     * session at once but the parent session only after the right PIN. A wrong PIN returns false
     * and leaves it locked.
     */
    @Test fun parentSessionUnlocksOnlyWithItsPin() {
        val parent = CloudSession("p", "pa", "pr", Long.MAX_VALUE, "parent")
        val child = CloudSession("c", "ca", "cr", Long.MAX_VALUE, "child")
        CloudCredentialStore(context, "t.db").apply {
            login(CloudLogin("fam", parent, child), googleAuthenticated = true)
            sealParent("1234")
            lock()
            assertNull(session("parent"))
        }
        val restarted = CloudCredentialStore(context, "t.db")
        assertEquals(child, restarted.session("child"))
        assertFalse(restarted.unlockParent("9999"))
        assertNull(restarted.session("parent"))
        assertTrue(restarted.unlockParent("1234"))
        assertEquals(parent, restarted.session("parent"))
        assertNotNull(restarted.biometricBinding("salt:hash"))
    }

    /**
     * With the property cleared no cloud URL is set, and the public configuration call must
     * surface as an IOException, which the test treats as no connection.
     */
    @Test fun cloudWithoutUrlFailsAsNoConnection() {
        System.clearProperty("lumi.cloud.url")
        assertThrows(IOException::class.java) {
            runBlocking { CloudHttp(CloudCredentialStore(context, "t.db")).publicApi.configuration() }
        }
    }
}
