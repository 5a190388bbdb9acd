package tech.jalvalor.cracklertbsdk.core.domain.manager

import android.os.Debug
import java.util.TimeZone
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.App
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Device
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Regulation
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.User

/**
 * What every bid request carries: set by CrackleRtbSdk.init and DeviceInfoCollector.
 */
internal object BidContext {
    lateinit var device: Device
    var user = User("")
    var app = App("", "")
    var regulation = Regulation(0)

    /** The extensions attached to the collected device, so changes to them are sent. */
    fun deviceExtensions(): DeviceExtensions =
        if (::device.isInitialized) device.deviceExtensions
        else DeviceExtensions(timeZone = TimeZone.getDefault().id, isDebug = Debug.isDebuggerConnected())
}
