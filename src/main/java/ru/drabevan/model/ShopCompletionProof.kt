package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Типизированное доказательство взаимодействия с виртуальным магазином. */
@Serializable
@SerialName("shop")
data class ShopCompletionProof(
    override val taskId: String,
    override val validatorVersion: Int = 1,
    val mode: ShopMode = ShopMode.BUY_CHANGE,
    val basket: Map<String, Int> = emptyMap(),
    val payment: Map<Long, Int> = emptyMap(),
    val change: Map<Long, Int> = emptyMap(),
    val selectedItemIds: List<String> = emptyList(),
    val answerCents: Long? = null
) : LearningCompletionProof
