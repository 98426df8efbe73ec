@file:JvmName("LearningCatalogKt")

package ru.drabevan.model

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Throws when the key is absent or the value is not a primitive.
 */
internal fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

/**
 * An absent key and an explicit JSON null both read as null.
 */
internal fun JsonObject.optionalString(key: String): String? =
    this[key].takeUnless { it == null || it is JsonNull }?.jsonPrimitive?.content

internal fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int

internal fun JsonObject.optionalInt(key: String): Int? =
    this[key].takeUnless { it == null || it is JsonNull }?.jsonPrimitive?.int

/**
 * Only an absent key gives an empty list. An explicit null is not an array and throws.
 */
internal fun JsonObject.objects(key: String): List<JsonObject> =
    this[key]?.jsonArray?.map { it.jsonObject }.orEmpty()

internal fun JsonObject.strings(key: String): List<String> =
    this[key]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
