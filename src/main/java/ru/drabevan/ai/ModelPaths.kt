package ru.drabevan.ai

/** What ModelFiles.prepare() hands the app: the verified speech and voice directories and the active text model file ("" when none). */
data class ModelPaths(val speech: String, val voice: String, val text: String)
