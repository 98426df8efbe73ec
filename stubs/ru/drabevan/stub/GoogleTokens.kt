// Stand-in for Google sign-in ID tokens: an unsigned JWT-shaped token (header.payload.signature,
// base64url) with sub, email, nonce and aud, which the family server stand-in (FamilyServer) accepts.
package ru.drabevan.stub

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

fun googleIdToken(sub: String, email: String, nonce: String, aud: String): String {
    val payload = buildJsonObject { put("sub", sub); put("email", email); put("nonce", nonce); put("aud", aud) }
    return listOf("""{"alg":"none","typ":"JWT"}""", payload.toString(), "unsigned")
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
}

/** The payload claims of a token made by googleIdToken; null when it is not one. */
internal fun googleIdClaims(token: String): JsonObject? = runCatching {
    Json.parseToJsonElement(Base64.getUrlDecoder().decode(token.split('.')[1]).decodeToString()).jsonObject
}.getOrNull()
