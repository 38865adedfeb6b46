/*
 * Every callback launches on the activity's lifecycleScope with Dispatchers.Main, so OtaManager
 * may call it from any thread, and the activity's progressDialog field is the state shared between
 * the callbacks.
 */
package nl.aldator.sylda

import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Marshals [OtaManager] callbacks onto the UI thread and manages the progress dialog. */
internal class OtaResultCallback(
        private val activity: SettingsActivity,
) : OtaManager.OtaCallback {

    override fun onProgress(percent: Int, message: String) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // Without a dialog, for instance after onError has cleared it, the progress update is
            // dropped rather than shown.
            val dialog = activity.progressDialog ?: return@launch
            dialog.findViewById<ProgressBar>(R.id.progressBar)?.progress = percent
            dialog.findViewById<TextView>(R.id.message)?.text = message
        }
    }

    override fun onComplete() {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            activity.showOtaComplete()
        }
    }

    override fun onError(message: String) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            activity.progressDialog?.dismiss()
            // Clearing the field turns any later onProgress call into a no-op.
            activity.progressDialog = null
            Toast.makeText(
                            activity,
                            activity.getString(R.string.ota_failed, message),
                            Toast.LENGTH_LONG
                    )
                    .show()
        }
    }
}
