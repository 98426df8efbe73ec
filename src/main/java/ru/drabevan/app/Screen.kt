/*
 * Fixed set of app screens; @Serializable lets a Screen value be encoded and restored with
 * kotlinx.serialization.
 */
package ru.drabevan.app

import kotlinx.serialization.Serializable

@Serializable
enum class Screen {
    HOME, LESSONS, TOPIC, READING_LIBRARY, MY_STORIES, READING, MATH, NOTEBOOK,
    GAMES, ROBOT, SHOP, SHOP_SETUP,
    SEQUENCE, PATTERN, CLOCK, MEMORY, CONTEXT, SOUNDS, WORDS,
    VOCABULARY, DAILY, PROGRESS, REWARDS,
    PIN, PARENT, ACCOUNT, CHILDREN, PAIRING
}
