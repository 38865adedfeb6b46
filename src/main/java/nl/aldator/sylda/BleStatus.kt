/*
 * Enumerates states a Bluetooth connection can report, from scanning and connecting to specific
 * failures.
 */
package nl.aldator.sylda

enum class BleStatus {
    Scanning,
    Connecting,
    Connected,
    Disconnected,
    NoKey,
    WrongDevice,
    ServiceNotFound,
    ServiceError,
    CommError,
    DeviceNotFound,
    BluetoothDisabled,
    PermissionsDenied
}
