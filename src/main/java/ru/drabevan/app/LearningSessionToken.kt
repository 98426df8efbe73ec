/*
 * Immutable session identity created by LearningSessionGuard; construction is module-internal.
 */
package ru.drabevan.app

class LearningSessionToken internal constructor(val scope: String, val childId: String, val storyId: String?, val generation: Long)
