/*
 * Handles the reply to an overwrite request. Success finishes with result code 100 and Error shows
 * its message, and every outcome calls cleanupAction.
 */
package nl.aldator.sylda

import android.widget.Toast

internal fun SettingsActivity.handleOverwriteResult(result: SettingsActivity.KeyResult?) {
    if (isFinishing || isDestroyed) return
    progressDialog?.dismiss()
    progressDialog = null

    when (result) {
        is SettingsActivity.KeyResult.Success -> {
            cleanupAction()
            setResult(100)
            finish()
        }
        is SettingsActivity.KeyResult.Error -> {
            Toast.makeText(
                this,
                result.arg?.let { getString(result.resId, it) } ?: getString(result.resId),
                Toast.LENGTH_LONG
            ).show()
            cleanupAction()
        }
        else -> {
            // Reached for null and for any result that is neither Success nor Error, such as
            // Conflict.
            Toast.makeText(this, getString(R.string.key_exchange_failed), Toast.LENGTH_SHORT).show()
            cleanupAction()
        }
    }
}
