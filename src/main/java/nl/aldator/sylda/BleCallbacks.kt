/*
 * Receives status changes and two nullable firmware version strings from a Bluetooth link.
 */
package nl.aldator.sylda

interface BleCallbacks {
    fun onStatusChanged(status: BleStatus)

    fun onFirmwareVersion(espVersion: String?, appVersion: String?)
}
