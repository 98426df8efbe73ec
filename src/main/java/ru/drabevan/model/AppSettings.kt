/*
 * Holds the app's reward, reading, level, model-path and onboarding settings as one immutable
 * serializable value. Every property has a default, so a decoder can fill keys that stored data
 * lacks.
 */
package ru.drabevan.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * The MissionSettings() default needs that class to be constructible with no arguments.
 */
@Serializable
data class AppSettings(
    val mathReward: Long = 2,
    val readingReward: Long = 5,
    val hintPrice: Long = 1,
    val missions: MissionSettings = MissionSettings(),
    val syllables: Boolean = false,
    val stress: Boolean = false,
    val fontSize: Int = 26,
    val reducedMotion: Boolean = false,
    val sound: Boolean = true,
    val dailyMinutes: Int = 20,
    val autoLevel: Boolean = true,
    val readingLevel: Int = 1,
    val mathLevel: Int = 1,
    val focusSounds: String = "Ш/Ч, Ц/Щ",
    val allowedTopics: String = "Животные, космос, роботы, приключения",
    val llmPath: String = "",
    val speechPath: String = "",
    val ttsPath: String = "",
    val onboardingDone: Boolean = false,
    // Written only when set, never as an explicit null
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val learningV2: LearningSettingsV2? = null
)
