/*
 * Closes any open progress dialog, then shows the OTA-complete toast.
 */
package nl.aldator.sylda

import android.widget.Toast

internal fun SettingsActivity.showOtaComplete() {
    progressDialog?.dismiss()
    progressDialog = null
    Toast.makeText(this, getString(R.string.ota_complete), Toast.LENGTH_LONG).show()
}
