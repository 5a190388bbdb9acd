/*
 * Holds the SDK's global settings and starts it. init copies pubId and coppa into the shared
 * BidContext and activates Open Measurement. It then collects device data on a background
 * coroutine, and that coroutine's completion sets initialized, which loads check first.
 */
package tech.jalvalor.cracklertbsdk

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.iab.omid.library.crackletech.Omid
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.App
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Regulation
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.User
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidContext
import tech.jalvalor.cracklertbsdk.core.domain.manager.DeviceInfoCollector
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils

/**
 * Entry point of the RTB SDK: set pubId (and coppa) first, then init once.
 */
object CrackleRtbSdk {
    /**
     * Read only inside init, so a change after init does not reach BidContext.
     */
    var pubId: String = ""
    var coppa: Int = 0

    /** Base URL of the ad server (getBid/v3, logger/v2), with a trailing slash. */
    @JvmStatic
    var baseUrl: String = "https://ads-api.example/"

    /**
     * Set only from the collector's callback. Until then, CrackleRtbNative.load fails with
     * SDK_NOT_INITIALIZED.
     */
    val initialized = AtomicBoolean(false)

    /** True while the Open Measurement SDK is active; sent as omidFlag. */
    val enabled = AtomicBoolean(false)

    /**
     * Collects the device, user agent and advertising id in the background, then marks the SDK
     * initialized and calls [callback] (off the main thread).
     */
    fun init(context: Context, callback: () -> Unit) {
        // Falls back to the given context if applicationContext is null.
        val appContext = context.applicationContext ?: context
        MiscUtils.packageName.set(appContext.packageName)
        BidContext.context = appContext
        BidContext.user = User(pubId)
        BidContext.app = App(appContext.packageName, pubId)
        BidContext.regulation = Regulation(coppa)
        // A failing activation is swallowed; enabled then holds whatever Omid.isActive reports.
        runCatching { Omid.activate(appContext) }
        enabled.set(Omid.isActive())
        // Runs on the process lifecycle scope, so collection is not tied to any activity.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            DeviceInfoCollector(appContext) {
                initialized.set(true)
                callback()
            }.collect()
        }
    }
}
