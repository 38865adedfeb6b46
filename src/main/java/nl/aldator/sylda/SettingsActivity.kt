/*
 * Settings screen that stores device mode, transport, theme and two relay labels in preferences as
 * soon as they change, and runs one module action at a time: a USB key exchange, a USB firmware
 * flash, or an update over BLE. A USB action claims currentAction, then either finds an attached
 * CDC module or shows a waiting dialog, gets USB permission, and runs. usbReceiver resumes the
 * action when a module is attached or when permission is answered. Blocking work runs on
 * Dispatchers.IO inside lifecycleScope and results come back on the main thread. cleanupAction
 * releases the dialogs, the reboot timeout and the action, so that a new action may start.
 */
package nl.aldator.sylda

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    companion object {
        /**
         * Matched by the receiver's filter and set on the PendingIntent in withPermission, so the
         * permission reply comes back to usbReceiver.
         */
        const val ACTION_USB_PERMISSION = "nl.aldator.sylda.USB_PERMISSION"
        /** The image an update over BLE sends: the server's, since the board on BLE is the server. */
        private const val OTA_FIRMWARE = "firmware/server/firmware.bin"
    }

    enum class UsbAction { EXCHANGE_KEY, FLASH_FIRMWARE }

    /**
     * Outcome of an exchange or an overwrite: the UUID and key now in use, the module's differing
     * UUID and key, or a string resource with an optional format argument.
     */
    sealed class KeyResult {
        data class Success(val deviceUuid: String, val hexKey: String) : KeyResult()
        data class Conflict(val espUuid: String, val espKey: String) : KeyResult()
        data class Error(val resId: Int, val arg: String? = null) : KeyResult()
    }

    /**
     * State of the running action, shared by the dialogs, usbReceiver and cleanupAction. A null
     * currentAction means nothing is under way, so a new action may start.
     */
    internal var progressDialog: AlertDialog? = null
    internal var currentAction: UsbAction? = null
    /**
     * While this is true, a CDC module attaching in the waiting state cancels the pending
     * rebootTimeoutRunnable, which runs on the main looper through rebootTimeoutHandler, before
     * the action resumes.
     */
    internal var expectingReboot = false
    internal val rebootTimeoutHandler = Handler(Looper.getMainLooper())
    internal var rebootTimeoutRunnable: Runnable? = null

    /** Shown while an action waits for a module to be attached. */
    private var waitingDialog: AlertDialog? = null
    private lateinit var usbManager: UsbManager

    /**
     * Lazy because getString needs the activity's resources, which are not ready while properties
     * initialise; it is first used in onCreate. The first entry is the fallback for unknown stored
     * values.
     */
    private val themes by lazy {
        listOf(
            ThemeOpt(R.id.themeSystem, "system", getString(R.string.theme_system)),
            ThemeOpt(R.id.themeLight, "light", getString(R.string.theme_light)),
            ThemeOpt(R.id.themeDark, "dark", getString(R.string.theme_dark)),
        )
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            // Broadcasts that arrive after a cancel, or when no action was started, are ignored.
            if (currentAction == null) return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // Only attaches while the waiting dialog is up count, and only of devices with
                    // a CDC data interface; other hardware leaves the wait running.
                    if (waitingDialog == null || UsbUtils.findCdcDataInterface(device) == null) return
                    if (expectingReboot) {
                        rebootTimeoutRunnable?.let { rebootTimeoutHandler.removeCallbacks(it) }
                        rebootTimeoutRunnable = null
                        expectingReboot = false
                    }
                    // The dialog is cleared before withPermission, so a second attach broadcast
                    // for the same module returns at the check above.
                    waitingDialog?.dismiss()
                    waitingDialog = null
                    withPermission(device)
                }
                // The granted extra defaults to false, so a reply without it is handled as a
                // denial.
                ACTION_USB_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        runAction(device)
                    } else {
                        toast(R.string.usb_access_denied)
                        cleanupAction()
                    }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val prefs = PrefsHelper.getPrefs(this)

        // Any stored mode other than "client" shows as server; the listener writes the choice back
        // at once.
        findViewById<RadioGroup>(R.id.radioDeviceMode).apply {
            check(if (PrefsHelper.getDeviceMode(context) == "client") R.id.radioClient else R.id.radioServer)
            setOnCheckedChangeListener { _, id ->
                PrefsHelper.setDeviceMode(context, if (id == R.id.radioClient) "client" else "server")
            }
        }
        findViewById<RadioGroup>(R.id.radioTransport).apply {
            // Same pattern: anything but "usb" shows BLE.
            check(if (PrefsHelper.getTransportMode(context) == "usb") R.id.radioUsb else R.id.radioBle)
            setOnCheckedChangeListener { _, id ->
                PrefsHelper.setTransportMode(context, if (id == R.id.radioUsb) "usb" else "ble")
            }
        }
        val themeGroup = findViewById<RadioGroup>(R.id.themeGroup)
        themes.forEach { findViewById<RadioButton>(it.id).text = it.label }
        val storedTheme = prefs.getString(PrefsHelper.PREF_THEME, "system")
        // An unknown or missing stored key selects themes[0], the system entry.
        themeGroup.check((themes.firstOrNull { it.key == storedTheme } ?: themes[0]).id)
        // Ids outside themes are ignored rather than stored.
        themeGroup.setOnCheckedChangeListener { _, id ->
            val theme = themes.firstOrNull { it.id == id } ?: return@setOnCheckedChangeListener
            prefs.edit().putString(PrefsHelper.PREF_THEME, theme.key).apply()
            // applyTheme runs after the preference is written, so it sees the new choice.
            PrefsHelper.applyTheme(this)
        }
        bindLabel(R.id.labelRelay1, PrefsHelper.PREF_LABEL1)
        bindLabel(R.id.labelRelay2, PrefsHelper.PREF_LABEL2)

        findViewById<Button>(R.id.updateModuleButton).setOnClickListener {
            // The transport is read at click time: USB flashes over the serial link, BLE goes
            // through startOtaUpdate.
            if (PrefsHelper.getTransportMode(this) == "usb") startUsbAction(UsbAction.FLASH_FIRMWARE)
            else startOtaUpdate()
        }

        // One receiver handles both the permission reply and module attaches. The flag-taking
        // overload exists only from API 33; the permission intent is kept to this package by
        // setPackage in withPermission.
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply { addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbReceiver, filter)
        }
    }

    override fun onDestroy() {
        // The receiver is unregistered first so no broadcast arrives during teardown;
        // cleanupAction then dismisses the dialogs and cancels a pending reboot timeout.
        unregisterReceiver(usbReceiver)
        cleanupAction()
        super.onDestroy()
    }

    /** The pair button (android:onClick in activity_settings). */
    fun onPairClick(view: View) {
        startUsbAction(UsbAction.EXCHANGE_KEY)
    }

    private fun bindLabel(viewId: Int, prefKey: String) {
        val edit = findViewById<EditText>(viewId)
        edit.setText(PrefsHelper.getPrefs(this).getString(prefKey, ""))
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit is saved at once with apply, which writes in the background; there is
                // no separate save step.
                PrefsHelper.getPrefs(this@SettingsActivity).edit().putString(prefKey, s.toString()).apply()
            }
        })
    }

    /** Runs the action on the CDC module already attached, or waits for one to be attached. */
    private fun startUsbAction(action: UsbAction) {
        // currentAction acts as the lock: a second tap while an action runs or waits does nothing
        // until cleanupAction clears it.
        if (currentAction != null) return
        currentAction = action
        // The first attached device with a CDC data interface is used. With none, the waiting
        // dialog is shown and usbReceiver continues when a module is attached.
        val device = usbManager.deviceList.values.firstOrNull { UsbUtils.findCdcDataInterface(it) != null }
        if (device != null) {
            withPermission(device)
        } else {
            val title = if (action == UsbAction.FLASH_FIRMWARE) R.string.title_firmware_flash else R.string.title_key_exchange
            showWaitingDialog(getString(title), getString(R.string.msg_connect_usb))
        }
    }

    private fun withPermission(device: UsbDevice) {
        // With permission already granted the action runs at once; otherwise the answer arrives as
        // ACTION_USB_PERMISSION in usbReceiver.
        if (usbManager.hasPermission(device)) {
            runAction(device)
        } else {
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
            // intent, and usbReceiver reads both.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE))
        }
    }

    private fun runAction(device: UsbDevice) {
        // currentAction picks what runs; if it is null after a cancel, nothing runs.
        when (currentAction) {
            UsbAction.EXCHANGE_KEY -> exchangeKey(device)
            UsbAction.FLASH_FIRMWARE -> {
                // The progress dialog is up before the coroutine starts. flashInner runs in
                // lifecycleScope, so it is cancelled together with the activity.
                showProgressDialog(getString(R.string.title_firmware_flash), getString(R.string.msg_initializing))
                lifecycleScope.launch {
                    flashInner(EspFlasher(this@SettingsActivity), usbManager, device, FlashProgressCallback(this@SettingsActivity))
                }
            }
            null -> Unit
        }
    }

    private fun exchangeKey(device: UsbDevice) {
        val prefs = PrefsHelper.getPrefs(this)
        // Null when the app has no key yet; exchange then keeps whatever key the module has or
        // gives it a new one.
        val appKey = prefs.getString(PrefsHelper.PREF_KEY, null)
        showProgressDialog(getString(R.string.title_key_exchange), getString(R.string.msg_reading_key))
        lifecycleScope.launch {
            // UsbKeyExchange blocks on USB I/O, so it runs on the IO dispatcher; handleKeyResult
            // then runs back on the main thread.
            val result = withContext(Dispatchers.IO) {
                UsbKeyExchange(this@SettingsActivity, usbManager, device).exchange(appKey)
            }
            handleKeyResult(result, prefs, usbManager, device, appKey)
        }
    }

    internal fun showConflictDialog(usbManager: UsbManager, device: UsbDevice, espUuid: String, espKey: String, appKey: String) {
        val prefs = PrefsHelper.getPrefs(this)
        // The dialog cannot be dismissed, so the action ends only through one of three buttons.
        // Keeping the module's key reports a Success, overwriting writes the app's identity to the
        // module, and cancel cleans up.
        AlertDialog.Builder(this)
            .setTitle(R.string.title_key_conflict)
            .setCancelable(false)
            .setPositiveButton("Sleutel van de module houden") { _, _ ->
                handleKeyResult(KeyResult.Success(espUuid, espKey), prefs, usbManager, device, appKey)
            }
            .setNegativeButton("Module overschrijven") { _, _ ->
                val appUuid = prefs.getString(PrefsHelper.PREF_UUID, null)
                // The app's UUID may be null; overwrite then writes only the key.
                showProgressDialog(getString(R.string.title_overwriting_keys), getString(R.string.msg_writing_keys))
                lifecycleScope.launch {
                    val result = withContext(Dispatchers.IO) {
                        UsbKeyExchange(this@SettingsActivity, usbManager, device).overwrite(appUuid, appKey)
                    }
                    handleOverwriteResult(result)
                }
            }
            .setNeutralButton(R.string.button_cancel) { _, _ -> cleanupAction() }
            .show()
    }

    /** Updates the board the main screen is connected to over BLE. */
    private fun startOtaUpdate() {
        // The checks run in order. A board that reports SylDaVersions.SERVER is up to date. A
        // missing manager, or one without the OTA characteristic, gets the hint to update over USB
        // first.
        val relayManager = BleRelayManager.instance
        when {
            relayManager?.espVersion == SylDaVersions.SERVER -> toast(R.string.ota_up_to_date)
            relayManager == null || !relayManager.hasOtaCharacteristic() -> toast(R.string.ota_needs_usb_first)
            else -> {
                val ota = OtaManager(this, relayManager)
                // An image that cannot be loaded ends here with a toast, before any dialog or
                // notification is set up.
                if (!ota.loadFirmware(OTA_FIRMWARE)) {
                    toast(R.string.ota_load_failed)
                    return
                }
                // This path does not set currentAction, so the guard in startUsbAction does not
                // cover it.
                showProgressDialog(getString(R.string.title_ota_update), getString(R.string.msg_ota_starting))
                relayManager.enableOtaNotifications()
                lifecycleScope.launch { ota.performOta(OtaResultCallback(this@SettingsActivity)) }
            }
        }
    }

    private fun showProgressDialog(title: String, message: String) {
        // Only one progress dialog exists, because any previous one is dismissed first. The user
        // cannot cancel it; it stays until code such as cleanupAction dismisses it.
        progressDialog?.dismiss()
        val view = layoutInflater.inflate(R.layout.dialog_progress, null)
        view.findViewById<TextView>(R.id.message).text = message
        progressDialog = AlertDialog.Builder(this).setTitle(title).setView(view).setCancelable(false).show()
    }

    internal fun showWaitingDialog(title: String, message: String) {
        // Like the progress dialog, but its cancel button ends the whole action through
        // cleanupAction.
        waitingDialog?.dismiss()
        val view = layoutInflater.inflate(R.layout.dialog_waiting, null)
        view.findViewById<TextView>(R.id.message).text = message
        waitingDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(view)
            .setCancelable(false)
            .setNegativeButton(R.string.button_cancel) { _, _ -> cleanupAction() }
            .show()
    }

    /** Ends whatever USB action is under way: its dialogs, a pending reboot timeout and its flags. */
    internal fun cleanupAction() {
        progressDialog?.dismiss()
        progressDialog = null
        waitingDialog?.dismiss()
        waitingDialog = null
        // The runnable is removed from the handler, not just forgotten, so it cannot fire after
        // cleanup.
        rebootTimeoutRunnable?.let { rebootTimeoutHandler.removeCallbacks(it) }
        rebootTimeoutRunnable = null
        expectingReboot = false
        currentAction = null
    }

    private fun toast(resId: Int) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_LONG).show()
    }
}
