// Request models of the bid request. BidRequest, Device and DeviceExtensions are written by their
// hand-made serializers (element order = constructor order); the others use the plugin.
@file:OptIn(InternalSerializationApi::class)

package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
data class Geo(val country: String, val utcoffset: Int)

@Serializable
data class User(val id: String)

@Serializable
data class App(val bundle: String, val publisher: String)

@Serializable
data class Regulation(val coppa: Int)

@Serializable
data class BannerFormat(val w: Int, val h: Int)

@Serializable
data class Banner(val w: Int, val h: Int, val format: List<BannerFormat>)

@Serializable
data class Impression(
    val id: String,
    val banner: Banner?,
    val tagid: String,
    val bidfloor: Double,
    val bidfloorcur: String,
    val displaymanagerver: String
)

@Serializable
data class ErrorLog(val bidId: String, val packageName: String, val errorMessage: String, val type: String)

object GeoSerializer : KSerializer<Geo> by Geo.serializer()
object UserSerializer : KSerializer<User> by User.serializer()
object AppSerializer : KSerializer<App> by App.serializer()
object ImpressionSerializer : KSerializer<Impression> by Impression.serializer()
object RegulationSerializer : KSerializer<Regulation> by Regulation.serializer()

@Serializable(with = BidRequestSerializer::class)
data class BidRequest(
    val device: Device,
    val user: User,
    val app: App,
    val imp: Impression,
    val regs: Regulation,
    val enabled: Boolean,
    val sdkVersion: String,
    val cur: String,
    val tmax: Int
) {
    /** Used by BidRequestSerializer; seen and marker are the decoder's bookkeeping. */
    @Suppress("UNUSED_PARAMETER")
    internal constructor(
        seen: Int, device: Device?, user: User?, app: App?, imp: Impression?, regs: Regulation?,
        enabled: Boolean, sdkVersion: String?, cur: String?, tmax: Int, marker: Any?
    ) : this(device!!, user!!, app!!, imp!!, regs!!, enabled, sdkVersion ?: "", cur ?: "", tmax)

    companion object {
        @JvmStatic
        internal fun `write$Self`(self: BidRequest, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeSerializableElement(desc, 0, DeviceSerializer, self.device)
            output.encodeSerializableElement(desc, 1, UserSerializer, self.user)
            output.encodeSerializableElement(desc, 2, AppSerializer, self.app)
            output.encodeSerializableElement(desc, 3, ImpressionSerializer, self.imp)
            output.encodeSerializableElement(desc, 4, RegulationSerializer, self.regs)
            output.encodeBooleanElement(desc, 5, self.enabled)
            output.encodeStringElement(desc, 6, self.sdkVersion)
            output.encodeStringElement(desc, 7, self.cur)
            output.encodeIntElement(desc, 8, self.tmax)
        }
    }
}

@Serializable(with = DeviceSerializer::class)
data class Device(
    val geo: Geo,
    val dnt: Int,
    val lmt: Int,
    val ua: String,
    val devicetype: Int,
    val make: String,
    val model: String,
    val os: String,
    val osv: String,
    val hwv: String,
    val h: Int,
    val w: Int,
    val ppi: Int,
    val pxratio: Float,
    val js: Int,
    val language: String,
    val carrier: String,
    val mccmnc: String,
    var connectionType: Int,
    val ifa: String,
    val dpidsha1: String,
    val dpidmd5: String,
    val deviceExtensions: DeviceExtensions,
    var crackleId: String
) {
    /** Used by DeviceSerializer; seen and marker are the decoder's bookkeeping. */
    @Suppress("UNUSED_PARAMETER")
    internal constructor(seen: Int, geo: Geo?, dnt: Int, lmt: Int, ua: String?, devicetype: Int, make: String?, model: String?, os: String?, osv: String?, hwv: String?, h: Int, w: Int, ppi: Int, pxratio: Float, js: Int, language: String?, carrier: String?, mccmnc: String?, connectionType: Int, ifa: String?, dpidsha1: String?, dpidmd5: String?, deviceExtensions: DeviceExtensions?, crackleId: String?, marker: Any?) : this(
        geo ?: Geo("", 0), dnt, lmt, ua ?: "", devicetype, make ?: "", model ?: "", os ?: "", osv ?: "", hwv ?: "", h, w, ppi, pxratio, js, language ?: "", carrier ?: "", mccmnc ?: "", connectionType, ifa ?: "", dpidsha1 ?: "", dpidmd5 ?: "", deviceExtensions ?: DeviceExtensions(), crackleId ?: ""
    )

    companion object {
        @JvmStatic
        internal fun `write$Self`(self: Device, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeSerializableElement(desc, 0, GeoSerializer, self.geo)
            output.encodeIntElement(desc, 1, self.dnt)
            output.encodeIntElement(desc, 2, self.lmt)
            output.encodeStringElement(desc, 3, self.ua)
            output.encodeIntElement(desc, 4, self.devicetype)
            output.encodeStringElement(desc, 5, self.make)
            output.encodeStringElement(desc, 6, self.model)
            output.encodeStringElement(desc, 7, self.os)
            output.encodeStringElement(desc, 8, self.osv)
            output.encodeStringElement(desc, 9, self.hwv)
            output.encodeIntElement(desc, 10, self.h)
            output.encodeIntElement(desc, 11, self.w)
            output.encodeIntElement(desc, 12, self.ppi)
            output.encodeFloatElement(desc, 13, self.pxratio)
            output.encodeIntElement(desc, 14, self.js)
            output.encodeStringElement(desc, 15, self.language)
            output.encodeStringElement(desc, 16, self.carrier)
            output.encodeStringElement(desc, 17, self.mccmnc)
            output.encodeIntElement(desc, 18, self.connectionType)
            output.encodeStringElement(desc, 19, self.ifa)
            output.encodeStringElement(desc, 20, self.dpidsha1)
            output.encodeStringElement(desc, 21, self.dpidmd5)
            output.encodeSerializableElement(desc, 22, DeviceExtensionsSerializer, self.deviceExtensions)
            output.encodeStringElement(desc, 23, self.crackleId)
        }
    }
}

@Serializable(with = DeviceExtensionsSerializer::class)
data class DeviceExtensions(
    val totalInternalMemory: Int = 0,
    val availableInternalMemory: Int = 0,
    val batteryLevel: Int = 0,
    val isBatterySaver: Boolean = false,
    val isDarkMode: Boolean = false,
    val timeZone: String = "",
    val isVPN: Boolean = false,
    val isSDCardAvl: Boolean = false,
    val isBluetoothOn: Boolean = false,
    val isWired: Boolean = false,
    val memoryThreshold: Int = 0,
    val lowMemory: Boolean = false,
    val isDebug: Boolean = false,
    var impressionDepth: Int = 0,
    var adCTR: Float = 0f,
    val airplaneMode: String? = null,
    val alwaysFinishActivities: String? = null,
    val appIdleConstants: String? = null,
    val appStandbyEnabled: String? = null,
    val batteryStatsConstants: String? = null,
    val dataRoaming1: String? = null,
    val dataRoaming: String? = null,
    val defaultRestrictBackgroundData: String? = null,
    val forceAllowOnExternal: String? = null,
    val forceResizableActivities: String? = null,
    val headsUpNotificationsEnabled: String? = null,
    val lowPower: String? = null,
    val mobileDataAlwaysOn: String? = null,
    val ringerMode: String? = null,
    val musicInWhiteList: String? = null,
    val needTracking: String? = null,
    val nightDisplayForcedAutoModeAvailable: String? = null,
    val packageVerifierEnable: String? = null,
    val passportAdStatus: String? = null,
    val personalizedAdEnabled: String? = null,
    val preferredNetworkMode: String? = null,
    val setInstallLocation: String? = null,
    val stayOnWhilePluggedIn: String? = null,
    val sysUidCpuPower: String? = null,
    val userAggregate: String? = null,
    val wifiOn: String? = null,
    val zenMode: String? = null,
    val zramEnabled: String? = null,
    val accelerometerRotation: String? = null,
    val contrastAlpha: String? = null,
    val darkModeEnable: String? = null,
    val deviceLevelList: String? = null,
    val dimScreen: String? = null,
    val displayColorMode: String? = null,
    val fontScale: String? = null,
    val isSmallWindow: String? = null,
    val screenAutoBrightnessAdj: String? = null,
    val screenBrightness: String? = null,
    val screenBrightnessMode: String? = null,
    val screenGameMode: String? = null,
    val screenOffTimeout: String? = null,
    val systemLocales: String? = null,
    val userRotation: String? = null,
    val volumeMusic: String? = null
) {
    /** Used by DeviceExtensionsSerializer; the masks and marker are the decoder's bookkeeping. */
    @Suppress("UNUSED_PARAMETER")
    internal constructor(seen1: Int, seen2: Int, totalInternalMemory: Int, availableInternalMemory: Int, batteryLevel: Int, isBatterySaver: Boolean, isDarkMode: Boolean, timeZone: String, isVPN: Boolean, isSDCardAvl: Boolean, isBluetoothOn: Boolean, isWired: Boolean, memoryThreshold: Int, lowMemory: Boolean, isDebug: Boolean, impressionDepth: Int, adCTR: Float, airplaneMode: String?, alwaysFinishActivities: String?, appIdleConstants: String?, appStandbyEnabled: String?, batteryStatsConstants: String?, dataRoaming1: String?, dataRoaming: String?, defaultRestrictBackgroundData: String?, forceAllowOnExternal: String?, forceResizableActivities: String?, headsUpNotificationsEnabled: String?, lowPower: String?, mobileDataAlwaysOn: String?, ringerMode: String?, musicInWhiteList: String?, needTracking: String?, nightDisplayForcedAutoModeAvailable: String?, packageVerifierEnable: String?, passportAdStatus: String?, personalizedAdEnabled: String?, preferredNetworkMode: String?, setInstallLocation: String?, stayOnWhilePluggedIn: String?, sysUidCpuPower: String?, userAggregate: String?, wifiOn: String?, zenMode: String?, zramEnabled: String?, accelerometerRotation: String?, contrastAlpha: String?, darkModeEnable: String?, deviceLevelList: String?, dimScreen: String?, displayColorMode: String?, fontScale: String?, isSmallWindow: String?, screenAutoBrightnessAdj: String?, screenBrightness: String?, screenBrightnessMode: String?, screenGameMode: String?, screenOffTimeout: String?, systemLocales: String?, userRotation: String?, volumeMusic: String?, marker: Any?) : this(
        totalInternalMemory, availableInternalMemory, batteryLevel, isBatterySaver, isDarkMode, timeZone, isVPN, isSDCardAvl, isBluetoothOn, isWired, memoryThreshold, lowMemory, isDebug, impressionDepth, adCTR, airplaneMode, alwaysFinishActivities, appIdleConstants, appStandbyEnabled, batteryStatsConstants, dataRoaming1, dataRoaming, defaultRestrictBackgroundData, forceAllowOnExternal, forceResizableActivities, headsUpNotificationsEnabled, lowPower, mobileDataAlwaysOn, ringerMode, musicInWhiteList, needTracking, nightDisplayForcedAutoModeAvailable, packageVerifierEnable, passportAdStatus, personalizedAdEnabled, preferredNetworkMode, setInstallLocation, stayOnWhilePluggedIn, sysUidCpuPower, userAggregate, wifiOn, zenMode, zramEnabled, accelerometerRotation, contrastAlpha, darkModeEnable, deviceLevelList, dimScreen, displayColorMode, fontScale, isSmallWindow, screenAutoBrightnessAdj, screenBrightness, screenBrightnessMode, screenGameMode, screenOffTimeout, systemLocales, userRotation, volumeMusic
    )

    companion object {
        @JvmStatic
        internal fun `write$Self`(self: DeviceExtensions, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeIntElement(desc, 0, self.totalInternalMemory)
            output.encodeIntElement(desc, 1, self.availableInternalMemory)
            output.encodeIntElement(desc, 2, self.batteryLevel)
            output.encodeBooleanElement(desc, 3, self.isBatterySaver)
            output.encodeBooleanElement(desc, 4, self.isDarkMode)
            output.encodeStringElement(desc, 5, self.timeZone)
            output.encodeBooleanElement(desc, 6, self.isVPN)
            output.encodeBooleanElement(desc, 7, self.isSDCardAvl)
            output.encodeBooleanElement(desc, 8, self.isBluetoothOn)
            output.encodeBooleanElement(desc, 9, self.isWired)
            output.encodeIntElement(desc, 10, self.memoryThreshold)
            output.encodeBooleanElement(desc, 11, self.lowMemory)
            output.encodeBooleanElement(desc, 12, self.isDebug)
            output.encodeIntElement(desc, 13, self.impressionDepth)
            output.encodeFloatElement(desc, 14, self.adCTR)
            output.encodeNullableSerializableElement(desc, 15, String.serializer(), self.airplaneMode)
            output.encodeNullableSerializableElement(desc, 16, String.serializer(), self.alwaysFinishActivities)
            output.encodeNullableSerializableElement(desc, 17, String.serializer(), self.appIdleConstants)
            output.encodeNullableSerializableElement(desc, 18, String.serializer(), self.appStandbyEnabled)
            output.encodeNullableSerializableElement(desc, 19, String.serializer(), self.batteryStatsConstants)
            output.encodeNullableSerializableElement(desc, 20, String.serializer(), self.dataRoaming1)
            output.encodeNullableSerializableElement(desc, 21, String.serializer(), self.dataRoaming)
            output.encodeNullableSerializableElement(desc, 22, String.serializer(), self.defaultRestrictBackgroundData)
            output.encodeNullableSerializableElement(desc, 23, String.serializer(), self.forceAllowOnExternal)
            output.encodeNullableSerializableElement(desc, 24, String.serializer(), self.forceResizableActivities)
            output.encodeNullableSerializableElement(desc, 25, String.serializer(), self.headsUpNotificationsEnabled)
            output.encodeNullableSerializableElement(desc, 26, String.serializer(), self.lowPower)
            output.encodeNullableSerializableElement(desc, 27, String.serializer(), self.mobileDataAlwaysOn)
            output.encodeNullableSerializableElement(desc, 28, String.serializer(), self.ringerMode)
            output.encodeNullableSerializableElement(desc, 29, String.serializer(), self.musicInWhiteList)
            output.encodeNullableSerializableElement(desc, 30, String.serializer(), self.needTracking)
            output.encodeNullableSerializableElement(desc, 31, String.serializer(), self.nightDisplayForcedAutoModeAvailable)
            output.encodeNullableSerializableElement(desc, 32, String.serializer(), self.packageVerifierEnable)
            output.encodeNullableSerializableElement(desc, 33, String.serializer(), self.passportAdStatus)
            output.encodeNullableSerializableElement(desc, 34, String.serializer(), self.personalizedAdEnabled)
            output.encodeNullableSerializableElement(desc, 35, String.serializer(), self.preferredNetworkMode)
            output.encodeNullableSerializableElement(desc, 36, String.serializer(), self.setInstallLocation)
            output.encodeNullableSerializableElement(desc, 37, String.serializer(), self.stayOnWhilePluggedIn)
            output.encodeNullableSerializableElement(desc, 38, String.serializer(), self.sysUidCpuPower)
            output.encodeNullableSerializableElement(desc, 39, String.serializer(), self.userAggregate)
            output.encodeNullableSerializableElement(desc, 40, String.serializer(), self.wifiOn)
            output.encodeNullableSerializableElement(desc, 41, String.serializer(), self.zenMode)
            output.encodeNullableSerializableElement(desc, 42, String.serializer(), self.zramEnabled)
            output.encodeNullableSerializableElement(desc, 43, String.serializer(), self.accelerometerRotation)
            output.encodeNullableSerializableElement(desc, 44, String.serializer(), self.contrastAlpha)
            output.encodeNullableSerializableElement(desc, 45, String.serializer(), self.darkModeEnable)
            output.encodeNullableSerializableElement(desc, 46, String.serializer(), self.deviceLevelList)
            output.encodeNullableSerializableElement(desc, 47, String.serializer(), self.dimScreen)
            output.encodeNullableSerializableElement(desc, 48, String.serializer(), self.displayColorMode)
            output.encodeNullableSerializableElement(desc, 49, String.serializer(), self.fontScale)
            output.encodeNullableSerializableElement(desc, 50, String.serializer(), self.isSmallWindow)
            output.encodeNullableSerializableElement(desc, 51, String.serializer(), self.screenAutoBrightnessAdj)
            output.encodeNullableSerializableElement(desc, 52, String.serializer(), self.screenBrightness)
            output.encodeNullableSerializableElement(desc, 53, String.serializer(), self.screenBrightnessMode)
            output.encodeNullableSerializableElement(desc, 54, String.serializer(), self.screenGameMode)
            output.encodeNullableSerializableElement(desc, 55, String.serializer(), self.screenOffTimeout)
            output.encodeNullableSerializableElement(desc, 56, String.serializer(), self.systemLocales)
            output.encodeNullableSerializableElement(desc, 57, String.serializer(), self.userRotation)
            output.encodeNullableSerializableElement(desc, 58, String.serializer(), self.volumeMusic)
        }
    }
}
