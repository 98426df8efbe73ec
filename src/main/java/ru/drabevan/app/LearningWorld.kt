/*
 * Plain value naming a world by id and title, with a drawable scene.
 */
package ru.drabevan.app

import androidx.annotation.DrawableRes

data class LearningWorld(val id: String, val title: String, @field:DrawableRes val scene: Int)
