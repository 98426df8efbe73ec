package ru.drabevan.data

import android.content.Context
import androidx.room.withTransaction
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FamilyRepository(
    context: Context
) : AutoCloseable {
    private val db = LumiDatabase.open(context)
    private val dao = db.dao()
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    // Stored settings version plus the settings updates still waiting in the outbox.
    private suspend fun settingsVersion(): Int {
        val document = dao.document("version:", familyScope)
        // A missing or non-numeric stored value counts as 0; stored "3" with two queued settings
        // updates gives 5.
        return (document?.payload?.toIntOrNull() ?: 0) + dao.pending(familyScope).count {
            json.parseToJsonElement(it.payload).jsonObject["type"]?.jsonPrimitive?.content == "settings.update"
        }
    }

    // Runs block in a transaction and queues the documents and ledger rows it changed as one outbox entry.
    private suspend fun <T> change(
        type: String,
        childId: String,
        data: JsonObject,
        semantic: String = "",
        id: String = "",
        expectedVersion: Int? = null,
        block: suspend () -> T,
    ): T {
        val result = db.withTransaction {
            val scope = familyScope
            // Snapshots taken before block so that afterwards only changed documents and newly
            // added ledger rows are queued.
            val before = if (scope == "local") emptyMap() else dao.allDocuments(scope).associateBy { it.id }
            val pendingBefore = if (scope == "local") emptySet() else dao.allLedger(scope).mapTo(mutableSetOf()) { it.id }
            // Read before block runs, so the version sent counts only settings updates queued
            // earlier, not this one.
            val version = if (type == "settings.update") settingsVersion() else expectedVersion
            val value = block()
            if (scope == "local") return@withTransaction value
            val documents = dao.allDocuments(scope).filter { before[it.id] != it }.map { it.id }
            val ledgerIds = dao.allLedger(scope).filterNot { it.id in pendingBefore }.map { it.id }
            // A change that touched nothing queues no entry.
            if (documents.isEmpty() && ledgerIds.isEmpty()) return@withTransaction value
            // The same scope, child, type and semantic key always give the same entry id; without
            // a key each change gets a random id.
            val entryId = id.ifEmpty {
                if (semantic.isEmpty()) UUID.randomUUID().toString()
                else UUID.nameUUIDFromBytes("$scope:$childId:$type:$semantic".toByteArray()).toString()
            }
            val envelope = buildJsonObject {
                put("id", entryId); put("childId", childId); put("type", type); put("data", data)
                if (version != null) put("expectedVersion", version)
            }
            dao.enqueue(
                OutboxEntity(
                    id = entryId,
                    storageKey = scope,
                    requiredRole = if (type in setOf("child.upsert", "settings.update", "wallet.adjust", "reward.upsert", "reward.resolve", "skills.reset")) "parent" else "child",
                    payload = envelope.toString(),
                    documentIds = json.encodeToString(documents),
                    ledgerIds = json.encodeToString(ledgerIds),
                    createdAt = System.currentTimeMillis()
                )
            )
            value
        }
        // Runs after the transaction commits, even when nothing was queued.
        updateCloudState()
        scheduleSync(type in setOf("child.upsert", "settings.update", "wallet.adjust", "reward.upsert", "reward.resolve", "skills.reset"))
        return result
    }

}
