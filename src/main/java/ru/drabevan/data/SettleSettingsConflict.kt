/*
 * Settles a settings conflict with a remote snapshot. Pending settings.update commands are
 * acknowledged; with keepLocal they are re-enqueued under fresh ids and rebased versions before
 * the snapshot is merged.
 */
package ru.drabevan.data

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun FamilyRepository.settleSettingsConflict(
  keepLocal: Boolean,
  snapshot: RemoteFamily,
) {
  val scope = credentials.record.familyId
  val pending = dao.pending(scope).filter {
    json.parseToJsonElement(it.payload).jsonObject["type"]?.jsonPrimitive?.content == "settings.update"
  }
  // Acknowledged even without keepLocal, so local settings edits are then dropped.
  dao.acknowledge(pending.map { it.id }, scope)
  if (keepLocal) {
    pending.forEachIndexed { index, command ->
      val replacementId = UUID.randomUUID().toString()
      dao.enqueue(
        command.copy(
          id = replacementId,
          payload = JsonObject(
            json.parseToJsonElement(command.payload).jsonObject +
              mapOf(
                "id" to JsonPrimitive(replacementId),
                "expectedVersion" to JsonPrimitive(snapshot.settingsVersion + index),
              ),
          ).toString(),
        ),
      )
    }
  }
  mergeRemote(snapshot)
}
