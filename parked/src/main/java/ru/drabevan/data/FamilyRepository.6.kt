package ru.drabevan.data

import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Covers the mascot name update, the observed family flow, and the snapshot read that runs
// inside a database transaction.
// Members used here but declared elsewhere in this class:
//   private val mutableCloudState: MutableStateFlow<CloudState>
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class FamilyRepository(
    private val context: Context,
    private val scope: CoroutineScope,
    private val db: LumiDatabase,
) : AutoCloseable {

    suspend fun setMascotName(childId: String, name: String): Result<Unit> = guarded {
        // A blank id is rejected before any write.
        val id = childId.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("empty childId")
        // Only whitespace is trimmed; an empty name is still stored.
        val clean = name.trim()
        // Document and outbox entry commit together, so a stored name never exists without its
        // pending sync entry, or the reverse.
        db.withTransaction {
            val docDao = db.documentDao()
            val now = System.currentTimeMillis()
            docDao.upsert(CloudDocumentEntity(CloudCollections.LIVE_MASCOT_NAMES, id, JSONObject().apply { put("childId", id); put("name", clean); put("updatedAt", now) }, now))
            db.outboxDao().insertOrReplace(OutboxEntity(OutboxKeys.mascotName(id), "live_mascot_name_upsert", now, JSONArray(listOf(id)).toString(), "[]"))
        }
    }

    // Re-reads the snapshot whenever the documents, ledger or outbox tables change or the cloud state moves.
    fun observe(childId: String): Flow<FamilySnapshot> = combine(
        db.invalidationTracker.createFlow("documents", "ledger", "outbox"),
        mutableCloudState,
    ) { _, _ -> snapshot(childId) }

    suspend fun snapshot(childId: String): FamilySnapshot = withContext(Dispatchers.IO) {
        // One transaction keeps the documents and the ledger balance from the same database state.
        db.withTransaction {
            val documentDao = db.documentDao()
            // If a collection and id pair repeats, the last row wins.
            val docs = documentDao.listAll().associate { (it.collection to it.id) to it.payload }
            // A mascot document without "name" yields an empty string; the fallback applies only
            // when the document is absent.
            FamilySnapshot(
                childId = childId,
                mascotName = docs[CloudCollections.LIVE_MASCOT_NAMES to childId]?.optString("name") ?: "Питомец",
                parentName = docs[CloudCollections.PROFILES to CloudRefs.PROFILE_ID]?.optString("firstName").orEmpty(),
                subscription = docs[CloudCollections.SUBSCRIPTIONS to CloudRefs.PROFILE_ID]?.optString("tier") ?: "free",
                balance = db.ledgerDao().balance(childId),
                documents = docs,
                cloudState = mutableCloudState.value,
            )
        }
    }
}
