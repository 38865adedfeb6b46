/*
 * Drives two relays over Bluetooth LE through a BleRelayManager while the user holds one of two
 * buttons, and mirrors the manager's status callbacks in a text view and in the buttons' state.
 * onCreate builds the manager and wires the buttons. onResume asks for permissions or schedules a
 * scan. onPause cancels pending scans and stops scanning, and onDestroy tears the manager down. A
 * settings screen returning code 100 forces a disconnect, a key reload and a fresh scan. The
 * handler, triedPermissions and lastTheme are state shared across these lifecycle callbacks.
 */
package nl.aldator.sylda

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

class MainActivity : AppCompatActivity(), BleCallbacks {

    /**
     * REQUEST_SETTINGS is both the request code passed to startActivityForResult and the code
     * matched in onActivityResult. The two delays are in milliseconds and are waited before a scan
     * starts.
     */
    companion object {
        private const val REQUEST_SETTINGS = 1
        private const val POST_SETTINGS_RESCAN_MS = 500L
        private const val ON_RESUME_SCAN_DELAY_MS = 300L
    }

    /**
     * Every delayed scan is posted here, so onPause and onDestroy can cancel all of them with a
     * single removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var manager: BleRelayManager
    private lateinit var statusText: TextView
    private lateinit var relay1Button: Button
    private lateinit var relay2Button: Button
    /**
     * Limits the permission dialog to one request until the settings screen returns code 100 or
     * the user taps the permission-denied status.
     */
    private var triedPermissions = false
    /**
     * Holds the theme this activity was built with, so onResume can detect a change made
     * elsewhere.
     */
    private var lastTheme: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is read and applied before super.onCreate and setContentView, so the inflated
        // views use it.
        lastTheme = PrefsHelper.getPrefs(this).getString(PrefsHelper.PREF_THEME, "system") ?: "system"
        PrefsHelper.applyTheme(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The activity is passed as both arguments and implements BleCallbacks, so status and
        // firmware callbacks land in this class.
        manager = BleRelayManager(this, this)
        manager.setAppVersion(SylDaVersions.SERVER)

        statusText = findViewById(R.id.statusText)
        relay1Button = findViewById(R.id.relay1Button)
        relay2Button = findViewById(R.id.relay2Button)

        val openSettings = {
            startActivityForResult(Intent(this, SettingsActivity::class.java), REQUEST_SETTINGS)
        }
        findViewById<View>(R.id.settingsContainer).setOnClickListener { openSettings() }
        findViewById<ImageButton>(R.id.settingsButton).setOnClickListener { openSettings() }

        setupRelayButton()
        setupRelay2Button()

        // Both buttons start enabled before any connection exists; only the Disconnected,
        // PermissionsDenied and DeviceNotFound statuses disable them.
        relay1Button.isEnabled = true
        relay2Button.isEnabled = true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After code 100 from settings, the old link is closed and the tried addresses and keys
        // are refreshed, and only then is a scan started. The scan waits 500 ms and goes through
        // the handler, so onPause can still cancel it.
        if (requestCode == REQUEST_SETTINGS && resultCode == 100) {
            triedPermissions = false
            manager.disconnect()
            manager.resetTriedAddresses()
            manager.updateKeys()
            handler.postDelayed({
                manager.startScan()
            }, POST_SETTINGS_RESCAN_MS)
        }
    }

    override fun onResume() {
        super.onResume()
        val theme = PrefsHelper.getPrefs(this)
            .getString(PrefsHelper.PREF_THEME, "system") ?: "system"
        // If the theme changed, recreate() rebuilds the activity. The early return skips the scan,
        // because the new instance's onResume runs again with a matching lastTheme.
        if (theme != lastTheme) {
            lastTheme = theme
            recreate()
            return
        }
        loadButtonLabel(relay1Button, PrefsHelper.PREF_LABEL1, R.string.button_hold)
        loadButtonLabel(relay2Button, PrefsHelper.PREF_LABEL2, R.string.button_hold)
        // Without permissions, it asks at most once. With permissions but no connection, it clears
        // tried addresses and scans after 300 ms. A connected manager is left alone.
        if (!manager.hasPermissions()) {
            if (!triedPermissions) {
                triedPermissions = true
                // Request code 1 is the value checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, manager.getRequiredPermissions(), 1)
            }
        } else if (!manager.isConnected()) {
            manager.resetTriedAddresses()
            handler.postDelayed({
                manager.startScan()
            }, ON_RESUME_SCAN_DELAY_MS)
        }
    }

    override fun onPause() {
        super.onPause()
        // Drops any delayed scan still queued, so none starts while the activity is paused.
        handler.removeCallbacksAndMessages(null)
        manager.stopScan()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // granted stays true only when no entry in grantResults is denied; the first denial stops
        // the loop.
        if (requestCode == 1) {
            var granted = true
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false
                    break
                }
            }
            if (granted) manager.startScan()
            else {
                onStatusChanged(BleStatus.PermissionsDenied)
            }
        }
    }

    /**
     * Clears the click listener left by the DeviceNotFound retry mode, then reloads the label and
     * resets the colours. The touch listener turns the relay on at press and off at release, so
     * relay 1 stays on only while held; returning true consumes the events.
     */
    private fun setupRelayButton() {
        relay1Button.setOnClickListener(null)
        loadButtonLabel(relay1Button, PrefsHelper.PREF_LABEL1, R.string.button_hold)

        val inactiveColor = Color.rgb(0xE0, 0xE0, 0xE0)
        val activeColor = ContextCompat.getColor(this, R.color.colorAccent)

        // The tint is removed so it does not override the plain background colours set here and on
        // touch.
        relay1Button.backgroundTintList = null
        relay1Button.setBackgroundColor(inactiveColor)
        relay1Button.setTextColor(Color.BLACK)

        relay1Button.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    manager.sendRelayCommand(0x01) // RELAY1_ON
                    relay1Button.setBackgroundColor(activeColor)
                    true
                }
                // ACTION_CANCEL also sends the off command, so an interrupted gesture does not
                // leave the relay on.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    manager.sendRelayCommand(0x00) // RELAY1_OFF
                    relay1Button.setBackgroundColor(inactiveColor)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Same hold-to-activate scheme as relay 1, using command bytes 0x02 for on and 0x03 for off.
     */
    private fun setupRelay2Button() {
        relay2Button.setOnClickListener(null)
        loadButtonLabel(relay2Button, PrefsHelper.PREF_LABEL2, R.string.button_hold)

        val inactiveColor = Color.rgb(0xE0, 0xE0, 0xE0)
        val activeColor = ContextCompat.getColor(this, R.color.colorAccent)

        relay2Button.backgroundTintList = null
        relay2Button.setBackgroundColor(inactiveColor)
        relay2Button.setTextColor(Color.BLACK)

        relay2Button.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    manager.sendRelayCommand(0x02) // RELAY2_ON
                    relay2Button.setBackgroundColor(activeColor)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    manager.sendRelayCommand(0x03) // RELAY2_OFF
                    relay2Button.setBackgroundColor(inactiveColor)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * A missing or whitespace-only label falls back to the resource string. For example, "  "
     * trims to "", so the button shows button_hold.
     */
    private fun loadButtonLabel(button: Button, prefKey: String, fallbackResId: Int) {
        val label = PrefsHelper.getPrefs(this)
            .getString(prefKey, "")?.trim()
        button.text = if (label.isNullOrEmpty()) getString(fallbackResId) else label
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending scans are removed before the manager is destroyed, so no queued startScan runs
        // on a destroyed manager.
        handler.removeCallbacksAndMessages(null)
        manager.destroy()
    }

    override fun onFirmwareVersion(espVersion: String?, appVersion: String?) {
        // The callback is moved to the UI thread. It is ignored unless the activity is alive and
        // resumed, so settings is never launched from the background. A non-empty espVersion that
        // differs from appVersion, such as "1.2" against "1.3", shows a toast and opens settings.
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@runOnUiThread
            if (!espVersion.isNullOrEmpty() && espVersion != appVersion) {
                Toast.makeText(
                    this,
                    getString(R.string.ota_update_available),
                    Toast.LENGTH_SHORT
                ).show()
                startActivityForResult(
                    Intent(this, SettingsActivity::class.java),
                    REQUEST_SETTINGS
                )
            }
        }
    }

    /**
     * Views are changed directly here, so callers must already be on the main thread.
     */
    override fun onStatusChanged(status: BleStatus) {
        when (status) {
            BleStatus.Scanning -> statusText.text = getString(R.string.status_scanning)
            BleStatus.Connecting -> statusText.text = getString(R.string.status_connecting)
            // Connected runs both setup methods again to restore the hold listeners that
            // DeviceNotFound replaced.
            BleStatus.Connected -> {
                statusText.text = getString(R.string.status_connected)
                setupRelayButton()
                setupRelay2Button()
                relay1Button.isEnabled = true
                relay2Button.isEnabled = true
            }
            BleStatus.Disconnected -> {
                statusText.text = getString(R.string.status_connecting)
                relay1Button.isEnabled = false
                relay2Button.isEnabled = false
            }
            BleStatus.BluetoothDisabled -> statusText.text = getString(R.string.status_bluetooth_disabled)
            BleStatus.PermissionsDenied -> {
                statusText.text = getString(R.string.status_permissions_denied)
                // Tapping the status opens this app's system settings page, and triedPermissions
                // is reset so the next onResume asks again.
                statusText.setOnClickListener {
                    triedPermissions = false // als gebruiker terugkomt, opnieuw vragen
                    val i = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    i.data = Uri.fromParts("package", packageName, null)
                    startActivity(i)
                }
                relay1Button.isEnabled = false
                relay2Button.isEnabled = false
            }
            BleStatus.NoKey -> statusText.text = getString(R.string.status_no_key)
            BleStatus.WrongDevice -> statusText.text = getString(R.string.status_wrong_device)
            BleStatus.ServiceNotFound -> statusText.text = getString(R.string.status_service_not_found)
            BleStatus.ServiceError -> statusText.text = getString(R.string.status_service_error)
            BleStatus.CommError -> statusText.text = getString(R.string.status_comm_error)
            BleStatus.DeviceNotFound -> {
                // Touch listeners are removed first; otherwise the relay listener would consume
                // touches and the retry click would never fire. Clicking retry restores both relay
                // buttons and starts a new scan.
                relay1Button.setOnTouchListener(null)
                relay2Button.setOnTouchListener(null)
                relay1Button.setOnClickListener(null)
                relay2Button.setOnClickListener(null)
                relay1Button.text = getString(R.string.button_retry_scan)
                loadButtonLabel(relay2Button, PrefsHelper.PREF_LABEL2, R.string.button_hold)
                relay2Button.isEnabled = false
                relay1Button.isEnabled = true
                relay1Button.setOnClickListener {
                    setupRelayButton()
                    setupRelay2Button()
                    manager.startScan()
                }
            }
        }
    }
}
