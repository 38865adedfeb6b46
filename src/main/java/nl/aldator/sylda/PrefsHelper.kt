/*
 * Keeps the device role, transport choice, stored UUIDs and theme in one private SharedPreferences
 * file, which every accessor opens through getPrefs. Setters use apply(), so later reads in this
 * process see the new value at once while the disk write finishes in the background.
 */
package nl.aldator.sylda

import android.content.Context
import android.content.SharedPreferences

import androidx.appcompat.app.AppCompatDelegate

object PrefsHelper {

    private const val TAG = "PrefsHelper"

    const val KEY_DEVICE_MODE = "deviceMode"
    const val KEY_SERVER_UUID = "serverUuid"
    const val KEY_CLIENT_UUID = "clientUuid"

    const val PREFS_NAME   = "relay_prefs"
    const val PREF_UUID    = "device_uuid"
    const val PREF_KEY     = "hmac_key"
    const val PREF_SEQ     = "seq_counter"
    const val PREF_LABEL1  = "label_relay1"
    const val PREF_LABEL2  = "label_relay2"
    const val PREF_THEME   = "theme"

    const val SEQ_MAX      = 1_000_000

    /**
     * The elvis gives callers a non-null String, so an unset mode reads as "server".
     */
    fun getDeviceMode(context: Context)      = getPrefs(context).getString(KEY_DEVICE_MODE, "server") ?: "server"
    fun setDeviceMode(context: Context, mode: String)   { getPrefs(context).edit().putString(KEY_DEVICE_MODE, mode).apply() }

    /**
     * The "transportMode" key is a literal, not a constant, so other code must repeat this exact
     * spelling.
     */
    fun getTransportMode(context: Context)       = getPrefs(context).getString("transportMode", "ble") ?: "ble"
    fun setTransportMode(context: Context, mode: String) { getPrefs(context).edit().putString("transportMode", mode).apply() }

    /**
     * Returns null until setServerUuid has stored a value.
     */
    fun getServerUuid(context: Context)      = getPrefs(context).getString(KEY_SERVER_UUID, null)
    fun setServerUuid(context: Context, uuid: String)   { getPrefs(context).edit().putString(KEY_SERVER_UUID, uuid).apply() }

    fun getClientUuid(context: Context)      = getPrefs(context).getString(KEY_CLIENT_UUID, null)
    fun setClientUuid(context: Context, uuid: String)   { getPrefs(context).edit().putString(KEY_CLIENT_UUID, uuid).apply() }

    fun applyTheme(context: Context) {
        // Any stored value other than "light" or "dark", including a missing key, follows the
        // system setting.
        when (getPrefs(context).getString(PREF_THEME, "system")) {
            "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "dark"  -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else    -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
