/*
 * Holds a store theme's identifier, display title and integer scene value.
 */
package ru.drabevan.app

data class StoreTheme(val id: String, val title: String, val scene: Int)
