package tech.jalvalor.cracklertbsdk.core.domain.manager

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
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
    var context: Context? = null

    /** The extensions attached to the collected device, so changes to them are sent. */
    fun deviceExtensions(): DeviceExtensions =
        if (::device.isInitialized) device.deviceExtensions else collectExtensions()

    private fun collectExtensions(): DeviceExtensions {
        val ctx = context ?: return DeviceExtensions(timeZone = TimeZone.getDefault().id)
        val memory = ActivityManager.MemoryInfo()
        runCatching { (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory) }
        val storage = runCatching { StatFs(Environment.getDataDirectory().path) }.getOrNull()
        val mb = 1024 * 1024
        return DeviceExtensions(
            totalInternalMemory = ((storage?.totalBytes ?: 0L) / mb).toInt(),
            availableInternalMemory = ((storage?.availableBytes ?: 0L) / mb).toInt(),
            batteryLevel = runCatching {
                (ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            }.getOrDefault(0),
            isBatterySaver = runCatching { (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode }.getOrDefault(false),
            isDarkMode = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES,
            timeZone = TimeZone.getDefault().id,
            isSDCardAvl = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED,
            memoryThreshold = (memory.threshold / mb).toInt(),
            lowMemory = memory.lowMemory,
            isDebug = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
    }
}
