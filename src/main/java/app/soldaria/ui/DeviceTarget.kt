/*
 * Sealed target set: Tour and ServerTour carry a string id; the other three are singletons.
 */
package app.soldaria.ui

sealed class DeviceTarget {
    data object Unknown : DeviceTarget()
    data class Tour(val id: String) : DeviceTarget()
    data class ServerTour(val id: String) : DeviceTarget()
    data object Settings : DeviceTarget()
    data object SignOut : DeviceTarget()
}
