/*
 * Acts on a key exchange outcome. Success stores the UUID and hex key, records the UUID as server
 * or client, and finishes with result code 100. Conflict opens a dialog. Error or null shows a
 * toast and calls cleanupAction.
 */
package nl.aldator.sylda

import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.widget.Toast

internal fun SettingsActivity.handleKeyResult(
    result: SettingsActivity.KeyResult?,
    prefs: SharedPreferences,
    usbManager: UsbManager,
    device: UsbDevice,
    appKey: String?
) {
    // Without this check, a result that arrives after the activity is closing would touch dialogs
    // and preferences of a dead screen.
    if (isFinishing || isDestroyed) return
    progressDialog?.dismiss()
    progressDialog = null

    // Error formats its resource with arg only when arg is non-null. Conflict passes a null appKey
    // on as an empty string.
    when (result) {
        is SettingsActivity.KeyResult.Success -> {
            prefs.edit()
                .putString(PrefsHelper.PREF_UUID, result.deviceUuid)
                .putString(PrefsHelper.PREF_KEY, result.hexKey)
                .apply()
            // Any mode other than "server" stores the UUID as the client UUID.
            if (PrefsHelper.getDeviceMode(this) == "server") {
                PrefsHelper.setServerUuid(this, result.deviceUuid)
            } else {
                PrefsHelper.setClientUuid(this, result.deviceUuid)
            }
            cleanupAction()
            setResult(100)
            finish()
        }
        is SettingsActivity.KeyResult.Conflict ->
            showConflictDialog(usbManager, device, result.espUuid, result.espKey, appKey ?: "")
        is SettingsActivity.KeyResult.Error -> {
            Toast.makeText(
                this,
                result.arg?.let { getString(result.resId, it) } ?: getString(result.resId),
                Toast.LENGTH_LONG
            ).show()
            cleanupAction()
        }
        null -> {
            Toast.makeText(this, getString(R.string.key_exchange_failed), Toast.LENGTH_SHORT).show()
            cleanupAction()
        }
    }
}
