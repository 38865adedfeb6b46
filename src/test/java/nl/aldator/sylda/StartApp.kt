/*
 * Launches the manifest's launcher activity with Bluetooth ready and a paired board switched on,
 * runs one second of looper time, then prints the status and both relay button texts.
 */
package nl.aldator.sylda

import android.app.Activity
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app here (README): the manifest's launcher activity under Robolectric, with the
 * relay-board stand-in switched on and paired, then prints what the screen shows. Not a test;
 * run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        bluetoothReady()
        board()
        // The launcher is looked up through the package manager rather than named, so it follows
        // whatever the manifest declares.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(launcher, launch).setup().get()
        idle(1000)
        for ((name, id) in listOf("status" to R.id.statusText, "relay 1" to R.id.relay1Button, "relay 2" to R.id.relay2Button)) {
            println("$name: ${screen.findViewById<TextView>(id).text}")
        }
    }
}
