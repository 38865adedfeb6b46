/*
 * Forwards flasher progress into the progress bar and message views of the activity's current
 * progress dialog.
 */
package nl.aldator.sylda

import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FlashProgressCallback(
    private val activity: SettingsActivity
) : EspFlasher.FlashCallback {
    override fun onProgress(percent: Int, message: String) {
        // Launching on Dispatchers.Main keeps the view updates on the main thread. If no dialog is
        // open, the update is dropped.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            activity.progressDialog?.let { dialog ->
                dialog.findViewById<ProgressBar>(R.id.progressBar)?.progress = percent
                dialog.findViewById<TextView>(R.id.message)?.text = message
            }
        }
    }
}
