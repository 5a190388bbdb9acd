package tech.jalvalor.example

import adserver.CoreRoutes
import adserver.LocalAdServer
import android.app.Activity
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.core.AdRequest

/** The app's part: an Activity starts the SDK against the local ad server. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    private val server = CoreRoutes().install(LocalAdServer()).start()

    /** Runs posted main-thread work until [done] or 15 s have passed. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        CrackleSdk.baseUrl = server.baseUrl()
        CrackleSettings.gdprConsent = true
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val initialized = AtomicBoolean()
        CrackleSdk.initialize(activity) { initialized.set(true) }
        waitFor { initialized.get() }
        println("initialize called back: ${initialized.get()}")
        println("server requests: " + server.requests().joinToString { it.method + " " + it.uri })
        println("ad units from the server (format -> unit, floor):")
        AdRequest.sdkConfig.entries.items.forEach {
            println("  ${it.name} -> ${it.id} (${it.adUnitPath}), floor ${it.floorPrice}")
        }
        println("in-house ads: " + AdRequest.SERVER_INFO.ads.items.joinToString { "${it.adUnitName} at ${it.price}" })
        println("registered SSPs: " + AdRequest.sspMap.keys.sorted())

        server.stop()
    }
}
