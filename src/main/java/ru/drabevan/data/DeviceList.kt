/*
 * Serializable wrapper carrying a list of CloudDevice values.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable
import ru.drabevan.model.CloudDevice

@Serializable
data class DeviceList(
    val devices: List<CloudDevice>,
)
