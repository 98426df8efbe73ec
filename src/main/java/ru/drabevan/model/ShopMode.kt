/*
 * Serializable set of exactly three shop modes; kotlinx serialization encodes each constant by its
 * name by default.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
enum class ShopMode { BUY_CHANGE, BUDGET, COMPARE }
