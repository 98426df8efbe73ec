/*
 * Mutable holder for the active route, pending permission and manual start keys, and permission
 * outcome flags.
 */
package ru.drabevan.app

internal class ReadingRouteBindingState {
    var active: ReadingRouteActivation? = null
    var pendingPermission: ReadingRouteKey? = null
    var manualStart: ReadingRouteKey? = null
    var grantedBySystem = false
    var permissionDenied = false
    var permissionRequested = false
}
