/*
 * Settles a request made by requestReward. Only a pending request changes: a cancelled one refunds
 * its reserved price, and the request is saved with its new status.
 */
package ru.drabevan.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.drabevan.model.RewardRequest

suspend fun FamilyRepository.resolveRewardRequest(id: String, fulfilled: Boolean) {
    val request = dao.document("request:$id", familyScope)?.let { json.decodeFromString<RewardRequest>(it.payload) }
        ?: throw FamilyFailure("Запрос не найден")
    // A settled request returns here, so a repeated call does not refund again.
    if (request.status != "pending") return
    // A cancelled request gives the reserved price back
    if (!fulfilled) {
        addEntry(request.childId, "refund:$id", request.price, "Возврат: ${request.title}")
    }
    val next = request.copy(status = if (fulfilled) "fulfilled" else "cancelled")
    dao.save(DocumentEntity("request:$id", "request", request.childId, json.encodeToString(next), familyScope))
}
