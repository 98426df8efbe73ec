package ru.drabevan.model

import kotlinx.serialization.Serializable

/** Отметка перехода от группы fromGroupId к группе toGroupId; kind — вид отметки. */
@Serializable
data class NotationMark(val fromGroupId: String, val toGroupId: String, val kind: String)
