/*
 * Converts DeviceExtensions values to and from any kotlinx.serialization format as a structure of
 * 59 named elements. The descriptor fixes each element's name and index, childSerializers gives
 * the matching element types, deserialize reads values by index into locals, and serialize hands
 * the writing to DeviceExtensions.`write$Self`. Deserialization also records which elements were
 * present in two Int bit masks, and passes them to the DeviceExtensions constructor ahead of the
 * values. The index of each element must agree across the descriptor, childSerializers, both
 * decoding branches and the constructor argument order. The suppression above lets the file refer
 * to internal kotlinx.serialization declarations such as the primitive serializers imported below.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.FloatSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Singleton serializer in which one index ties together an element's serial name, its type and its
 * local variable in deserialize. Elements 0 to 14 are Int, Boolean, String or Float values, and
 * elements 15 to 58 are nullable Strings. To add an element, raise the count passed to the
 * descriptor, append an addElement call, append a serializer, handle the new index in both
 * decoding branches and pass the value to the constructor in the same position.
 */
@SuppressWarnings("LongMethod")
@OptIn(InternalSerializationApi::class)
object DeviceExtensionsSerializer : GeneratedSerializer<DeviceExtensions>{
    /**
     * The element count 59 must equal the number of addElement calls below, or building the
     * descriptor fails. Passing this links the descriptor to this serializer, so the element
     * descriptors come from childSerializers in index order.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions", this, 59)
        .apply {
            // Each call takes the next index in order, so totalInternalMemory is element 0. The
            // true argument marks the element optional in the descriptor, and formats can read
            // that through isElementOptional.
            addElement("totalInternalMemory", true)
            addElement("availableInternalMemory", true)
            addElement("batteryLevel", true)
            addElement("isBatterySaver", true)
            addElement("isDarkMode", true)
            // Element 5, the only non-null String among the first 15 elements.
            addElement("timeZone", true)
            addElement("isVPN", true)
            addElement("isSDCardAvl", true)
            addElement("isBluetoothOn", true)
            addElement("isWired", true)
            addElement("memoryThreshold", true)
            addElement("lowMemory", true)
            addElement("isDebug", true)
            addElement("impressionDepth", true)
            // Element 14, the only Float element, and the last of the non-null elements.
            addElement("adCTR", true)
            // Element 15 is the first nullable String; every element from here to 58 has that
            // type.
            addElement("airplaneMode", true)
            addElement("alwaysFinishActivities", true)
            addElement("appIdleConstants", true)
            addElement("appStandbyEnabled", true)
            addElement("batteryStatsConstants", true)
            // dataRoaming1 (element 20) and dataRoaming (element 21) are separate keys and
            // separate constructor arguments.
            addElement("dataRoaming1", true)
            addElement("dataRoaming", true)
            addElement("defaultRestrictBackgroundData", true)
            addElement("forceAllowOnExternal", true)
            addElement("forceResizableActivities", true)
            addElement("headsUpNotificationsEnabled", true)
            addElement("lowPower", true)
            addElement("mobileDataAlwaysOn", true)
            addElement("ringerMode", true)
            addElement("musicInWhiteList", true)
            addElement("needTracking", true)
            // Element 31, the last element recorded in the seen1 mask, as its bit 31.
            addElement("nightDisplayForcedAutoModeAvailable", true)
            // Element 32, the first element recorded in the seen2 mask, as its bit 0.
            addElement("packageVerifierEnable", true)
            addElement("passportAdStatus", true)
            addElement("personalizedAdEnabled", true)
            addElement("preferredNetworkMode", true)
            addElement("setInstallLocation", true)
            addElement("stayOnWhilePluggedIn", true)
            addElement("sysUidCpuPower", true)
            addElement("userAggregate", true)
            addElement("wifiOn", true)
            addElement("zenMode", true)
            addElement("zramEnabled", true)
            addElement("accelerometerRotation", true)
            addElement("contrastAlpha", true)
            addElement("darkModeEnable", true)
            addElement("deviceLevelList", true)
            addElement("dimScreen", true)
            addElement("displayColorMode", true)
            addElement("fontScale", true)
            addElement("isSmallWindow", true)
            addElement("screenAutoBrightnessAdj", true)
            addElement("screenBrightness", true)
            addElement("screenBrightnessMode", true)
            addElement("screenGameMode", true)
            addElement("screenOffTimeout", true)
            addElement("systemLocales", true)
            addElement("userRotation", true)
            // Element 58, the last one, recorded as bit 26 of seen2.
            addElement("volumeMusic", true)
        }

    /**
     * Returns one serializer per element in index order. The descriptor uses it for element types,
     * so the array length and order must match the addElement list exactly.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // By index: 0 to 2 Int, 3 and 4 Boolean, 5 String, 6 to 9 Boolean, 10 Int, 11 and 12
        // Boolean, 13 Int, 14 Float, and the 44 entries from 15 to 58 all nullable String. These
        // types are the same ones the decode calls in deserialize use.
        return arrayOf(IntSerializer,IntSerializer,IntSerializer,BooleanSerializer,BooleanSerializer,StringSerializer,BooleanSerializer,
            BooleanSerializer,BooleanSerializer,BooleanSerializer,IntSerializer,BooleanSerializer,BooleanSerializer,IntSerializer,FloatSerializer,
            StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,
            StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,
            StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,
            StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,
            StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,
            StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,
            StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,
            StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,
            StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable,StringSerializer.nullable)
    }

    /**
     * decodeStructure opens the structure, runs the block and closes the structure again, then
     * returns the block's last value. That value is a DeviceExtensions built from the element
     * locals and the two presence masks. Elements are read either in one fixed sequence or through
     * an index loop, depending on what the decoder reports.
     */
    override fun deserialize(decoder: Decoder): DeviceExtensions {
        // bit masks of the elements that were present: elements 0..31 and elements 32..58
        var seen1: Int
        // Only bits 0 to 26 of seen2 are used, one for each of elements 32 to 58.
        var seen2: Int
        // The locals have no initializer. Each branch below assigns every one of them before the
        // constructor call, which satisfies Kotlin's definite assignment rule.
        var local_totalInternalMemory: Int
        var local_availableInternalMemory: Int
        var local_batteryLevel: Int
        var local_isBatterySaver: Boolean
        var local_isDarkMode: Boolean
        // Non-null, so the index loop defaults it to an empty string when the input leaves it out.
        var local_timeZone: String
        var local_isVPN: Boolean
        var local_isSDCardAvl: Boolean
        var local_isBluetoothOn: Boolean
        var local_isWired: Boolean
        var local_memoryThreshold: Int
        var local_lowMemory: Boolean
        var local_isDebug: Boolean
        var local_impressionDepth: Int
        // Defaults to 0.0f in the index loop when absent.
        var local_adCTR: Float
        // Each nullable local from here on starts as null in the index loop. That null is also the
        // previous value handed to the decoder the first time the element is read.
        var local_airplaneMode: String?
        var local_alwaysFinishActivities: String?
        var local_appIdleConstants: String?
        var local_appStandbyEnabled: String?
        var local_batteryStatsConstants: String?
        var local_dataRoaming1: String?
        var local_dataRoaming: String?
        var local_defaultRestrictBackgroundData: String?
        var local_forceAllowOnExternal: String?
        var local_forceResizableActivities: String?
        var local_headsUpNotificationsEnabled: String?
        var local_lowPower: String?
        var local_mobileDataAlwaysOn: String?
        var local_ringerMode: String?
        var local_musicInWhiteList: String?
        var local_needTracking: String?
        var local_nightDisplayForcedAutoModeAvailable: String?
        var local_packageVerifierEnable: String?
        var local_passportAdStatus: String?
        var local_personalizedAdEnabled: String?
        var local_preferredNetworkMode: String?
        var local_setInstallLocation: String?
        var local_stayOnWhilePluggedIn: String?
        var local_sysUidCpuPower: String?
        var local_userAggregate: String?
        var local_wifiOn: String?
        var local_zenMode: String?
        var local_zramEnabled: String?
        var local_accelerometerRotation: String?
        var local_contrastAlpha: String?
        var local_darkModeEnable: String?
        var local_deviceLevelList: String?
        var local_dimScreen: String?
        var local_displayColorMode: String?
        var local_fontScale: String?
        var local_isSmallWindow: String?
        var local_screenAutoBrightnessAdj: String?
        var local_screenBrightness: String?
        var local_screenBrightnessMode: String?
        var local_screenGameMode: String?
        var local_screenOffTimeout: String?
        var local_systemLocales: String?
        var local_userRotation: String?
        var local_volumeMusic: String?
        return decoder.decodeStructure(descriptor) {

            // Some decoders report that they will supply every element exactly once in declaration
            // order. In that case the elements are read straight through by index with no loop.
            // Formats that return false here, which is the CompositeDecoder default, take the else
            // branch.
            if (decodeSequentially()) {
                // The call order must follow indices 0 to 58. Reading in any other order would
                // place values in the wrong locals, because the format supplies them by position.
                local_totalInternalMemory = decodeIntElement(descriptor,0)
                local_availableInternalMemory = decodeIntElement(descriptor,1)
                local_batteryLevel = decodeIntElement(descriptor,2)
                local_isBatterySaver = decodeBooleanElement(descriptor,3)
                local_isDarkMode = decodeBooleanElement(descriptor,4)
                // decodeStringElement yields a non-null String, which matches the type of element
                // 5.
                local_timeZone = decodeStringElement(descriptor,5)
                local_isVPN = decodeBooleanElement(descriptor,6)
                local_isSDCardAvl = decodeBooleanElement(descriptor,7)
                local_isBluetoothOn = decodeBooleanElement(descriptor,8)
                local_isWired = decodeBooleanElement(descriptor,9)
                local_memoryThreshold = decodeIntElement(descriptor,10)
                local_lowMemory = decodeBooleanElement(descriptor,11)
                local_isDebug = decodeBooleanElement(descriptor,12)
                local_impressionDepth = decodeIntElement(descriptor,13)
                local_adCTR = decodeFloatElement(descriptor,14)
                // Reads a String or the format's null marker; the last argument is the previous
                // value, which is null on this one-pass path.
                local_airplaneMode = decodeNullableSerializableElement(descriptor,15,StringSerializer,null)
                local_alwaysFinishActivities = decodeNullableSerializableElement(descriptor,16,StringSerializer,null)
                local_appIdleConstants = decodeNullableSerializableElement(descriptor,17,StringSerializer,null)
                local_appStandbyEnabled = decodeNullableSerializableElement(descriptor,18,StringSerializer,null)
                local_batteryStatsConstants = decodeNullableSerializableElement(descriptor,19,StringSerializer,null)
                local_dataRoaming1 = decodeNullableSerializableElement(descriptor,20,StringSerializer,null)
                local_dataRoaming = decodeNullableSerializableElement(descriptor,21,StringSerializer,null)
                local_defaultRestrictBackgroundData = decodeNullableSerializableElement(descriptor,22,StringSerializer,null)
                local_forceAllowOnExternal = decodeNullableSerializableElement(descriptor,23,StringSerializer,null)
                local_forceResizableActivities = decodeNullableSerializableElement(descriptor,24,StringSerializer,null)
                local_headsUpNotificationsEnabled = decodeNullableSerializableElement(descriptor,25,StringSerializer,null)
                local_lowPower = decodeNullableSerializableElement(descriptor,26,StringSerializer,null)
                local_mobileDataAlwaysOn = decodeNullableSerializableElement(descriptor,27,StringSerializer,null)
                local_ringerMode = decodeNullableSerializableElement(descriptor,28,StringSerializer,null)
                local_musicInWhiteList = decodeNullableSerializableElement(descriptor,29,StringSerializer,null)
                local_needTracking = decodeNullableSerializableElement(descriptor,30,StringSerializer,null)
                local_nightDisplayForcedAutoModeAvailable = decodeNullableSerializableElement(descriptor,31,StringSerializer,null)
                local_packageVerifierEnable = decodeNullableSerializableElement(descriptor,32,StringSerializer,null)
                local_passportAdStatus = decodeNullableSerializableElement(descriptor,33,StringSerializer,null)
                local_personalizedAdEnabled = decodeNullableSerializableElement(descriptor,34,StringSerializer,null)
                local_preferredNetworkMode = decodeNullableSerializableElement(descriptor,35,StringSerializer,null)
                local_setInstallLocation = decodeNullableSerializableElement(descriptor,36,StringSerializer,null)
                local_stayOnWhilePluggedIn = decodeNullableSerializableElement(descriptor,37,StringSerializer,null)
                local_sysUidCpuPower = decodeNullableSerializableElement(descriptor,38,StringSerializer,null)
                local_userAggregate = decodeNullableSerializableElement(descriptor,39,StringSerializer,null)
                local_wifiOn = decodeNullableSerializableElement(descriptor,40,StringSerializer,null)
                local_zenMode = decodeNullableSerializableElement(descriptor,41,StringSerializer,null)
                local_zramEnabled = decodeNullableSerializableElement(descriptor,42,StringSerializer,null)
                local_accelerometerRotation = decodeNullableSerializableElement(descriptor,43,StringSerializer,null)
                local_contrastAlpha = decodeNullableSerializableElement(descriptor,44,StringSerializer,null)
                local_darkModeEnable = decodeNullableSerializableElement(descriptor,45,StringSerializer,null)
                local_deviceLevelList = decodeNullableSerializableElement(descriptor,46,StringSerializer,null)
                local_dimScreen = decodeNullableSerializableElement(descriptor,47,StringSerializer,null)
                local_displayColorMode = decodeNullableSerializableElement(descriptor,48,StringSerializer,null)
                local_fontScale = decodeNullableSerializableElement(descriptor,49,StringSerializer,null)
                local_isSmallWindow = decodeNullableSerializableElement(descriptor,50,StringSerializer,null)
                local_screenAutoBrightnessAdj = decodeNullableSerializableElement(descriptor,51,StringSerializer,null)
                local_screenBrightness = decodeNullableSerializableElement(descriptor,52,StringSerializer,null)
                local_screenBrightnessMode = decodeNullableSerializableElement(descriptor,53,StringSerializer,null)
                local_screenGameMode = decodeNullableSerializableElement(descriptor,54,StringSerializer,null)
                local_screenOffTimeout = decodeNullableSerializableElement(descriptor,55,StringSerializer,null)
                local_systemLocales = decodeNullableSerializableElement(descriptor,56,StringSerializer,null)
                local_userRotation = decodeNullableSerializableElement(descriptor,57,StringSerializer,null)
                local_volumeMusic = decodeNullableSerializableElement(descriptor,58,StringSerializer,null)
                // 134217727 is 2^27 − 1, so its low 27 bits are set, one for each of elements 32
                // to 58. Every element is marked present because this branch reads them all.
                seen2 = 134217727
                // -1 has all 32 bits set, marking elements 0 to 31 as present.
                seen1 = -1
            } else {
                // Both masks start empty; the loop sets one bit for each element it actually
                // reads.
                seen2 = 0
                seen1 = 0
                // Fallback values for elements that never appear in the input: 0 for Int, false
                // for Boolean, "" for String, 0.0f for Float and null for the nullable Strings.
                // The masks tell the constructor which of these values came from the input and
                // which are fallbacks.
                local_totalInternalMemory = 0
                local_availableInternalMemory = 0
                local_batteryLevel = 0
                local_isBatterySaver = false
                local_isDarkMode = false
                local_timeZone = ""
                local_isVPN = false
                local_isSDCardAvl = false
                local_isBluetoothOn = false
                local_isWired = false
                local_memoryThreshold = 0
                local_lowMemory = false
                local_isDebug = false
                local_impressionDepth = 0
                local_adCTR = 0.0f
                // These nulls stand for absent elements and also act as the first previous value
                // in the matching calls below.
                local_airplaneMode = null
                local_alwaysFinishActivities = null
                local_appIdleConstants = null
                local_appStandbyEnabled = null
                local_batteryStatsConstants = null
                local_dataRoaming1 = null
                local_dataRoaming = null
                local_defaultRestrictBackgroundData = null
                local_forceAllowOnExternal = null
                local_forceResizableActivities = null
                local_headsUpNotificationsEnabled = null
                local_lowPower = null
                local_mobileDataAlwaysOn = null
                local_ringerMode = null
                local_musicInWhiteList = null
                local_needTracking = null
                local_nightDisplayForcedAutoModeAvailable = null
                local_packageVerifierEnable = null
                local_passportAdStatus = null
                local_personalizedAdEnabled = null
                local_preferredNetworkMode = null
                local_setInstallLocation = null
                local_stayOnWhilePluggedIn = null
                local_sysUidCpuPower = null
                local_userAggregate = null
                local_wifiOn = null
                local_zenMode = null
                local_zramEnabled = null
                local_accelerometerRotation = null
                local_contrastAlpha = null
                local_darkModeEnable = null
                local_deviceLevelList = null
                local_dimScreen = null
                local_displayColorMode = null
                local_fontScale = null
                local_isSmallWindow = null
                local_screenAutoBrightnessAdj = null
                local_screenBrightness = null
                local_screenBrightnessMode = null
                local_screenGameMode = null
                local_screenOffTimeout = null
                local_systemLocales = null
                local_userRotation = null
                local_volumeMusic = null
                // Runs until the decoder returns DECODE_DONE. Elements can arrive in any order,
                // and a key that appears twice is simply read again.
                while(true){
                    // Any value other than 0 to 58 or DECODE_DONE, including
                    // CompositeDecoder.UNKNOWN_NAME, reaches the else branch and throws
                    // UnknownFieldException. Whether an unknown key ever gets here depends on the
                    // format's own settings.
                    val index = decodeElementIndex(descriptor)
                    when(index) {
                        // break leaves the loop before the mask update, so DECODE_DONE (-1) is
                        // never used as a shift amount.
                        CompositeDecoder.DECODE_DONE -> break
                        // If an element appears twice, the later value overwrites the earlier one
                        // and its mask bit, already set, stays set.
                        0 -> local_totalInternalMemory = decodeIntElement(descriptor,0)
                        1 -> local_availableInternalMemory = decodeIntElement(descriptor,1)
                        2 -> local_batteryLevel = decodeIntElement(descriptor,2)
                        3 -> local_isBatterySaver = decodeBooleanElement(descriptor,3)
                        4 -> local_isDarkMode = decodeBooleanElement(descriptor,4)
                        5 -> local_timeZone = decodeStringElement(descriptor,5)
                        6 -> local_isVPN = decodeBooleanElement(descriptor,6)
                        7 -> local_isSDCardAvl = decodeBooleanElement(descriptor,7)
                        8 -> local_isBluetoothOn = decodeBooleanElement(descriptor,8)
                        9 -> local_isWired = decodeBooleanElement(descriptor,9)
                        10 -> local_memoryThreshold = decodeIntElement(descriptor,10)
                        11 -> local_lowMemory = decodeBooleanElement(descriptor,11)
                        12 -> local_isDebug = decodeBooleanElement(descriptor,12)
                        13 -> local_impressionDepth = decodeIntElement(descriptor,13)
                        14 -> local_adCTR = decodeFloatElement(descriptor,14)
                        // The current local is passed in as the previous value. For a String the
                        // newly read value replaces it; a null from the input stores null.
                        15 -> local_airplaneMode = decodeNullableSerializableElement(descriptor,15,StringSerializer, local_airplaneMode)
                        16 -> local_alwaysFinishActivities = decodeNullableSerializableElement(descriptor,16,StringSerializer, local_alwaysFinishActivities)
                        17 -> local_appIdleConstants = decodeNullableSerializableElement(descriptor,17,StringSerializer, local_appIdleConstants)
                        18 -> local_appStandbyEnabled = decodeNullableSerializableElement(descriptor,18,StringSerializer, local_appStandbyEnabled)
                        19 -> local_batteryStatsConstants = decodeNullableSerializableElement(descriptor,19,StringSerializer, local_batteryStatsConstants)
                        20 -> local_dataRoaming1 = decodeNullableSerializableElement(descriptor,20,StringSerializer, local_dataRoaming1)
                        21 -> local_dataRoaming = decodeNullableSerializableElement(descriptor,21,StringSerializer, local_dataRoaming)
                        22 -> local_defaultRestrictBackgroundData = decodeNullableSerializableElement(descriptor,22,StringSerializer, local_defaultRestrictBackgroundData)
                        23 -> local_forceAllowOnExternal = decodeNullableSerializableElement(descriptor,23,StringSerializer, local_forceAllowOnExternal)
                        24 -> local_forceResizableActivities = decodeNullableSerializableElement(descriptor,24,StringSerializer, local_forceResizableActivities)
                        25 -> local_headsUpNotificationsEnabled = decodeNullableSerializableElement(descriptor,25,StringSerializer, local_headsUpNotificationsEnabled)
                        26 -> local_lowPower = decodeNullableSerializableElement(descriptor,26,StringSerializer, local_lowPower)
                        27 -> local_mobileDataAlwaysOn = decodeNullableSerializableElement(descriptor,27,StringSerializer, local_mobileDataAlwaysOn)
                        28 -> local_ringerMode = decodeNullableSerializableElement(descriptor,28,StringSerializer, local_ringerMode)
                        29 -> local_musicInWhiteList = decodeNullableSerializableElement(descriptor,29,StringSerializer, local_musicInWhiteList)
                        30 -> local_needTracking = decodeNullableSerializableElement(descriptor,30,StringSerializer, local_needTracking)
                        // Element 31 sets 1 shl 31, the sign bit, so seen1 turns negative. The
                        // mask still works, because only individual bits are tested.
                        31 -> local_nightDisplayForcedAutoModeAvailable = decodeNullableSerializableElement(descriptor,31,StringSerializer, local_nightDisplayForcedAutoModeAvailable)
                        // Index 32 maps to bit 32 − 32 = 0 of seen2.
                        32 -> local_packageVerifierEnable = decodeNullableSerializableElement(descriptor,32,StringSerializer, local_packageVerifierEnable)
                        33 -> local_passportAdStatus = decodeNullableSerializableElement(descriptor,33,StringSerializer, local_passportAdStatus)
                        34 -> local_personalizedAdEnabled = decodeNullableSerializableElement(descriptor,34, StringSerializer, local_personalizedAdEnabled)
                        35 -> local_preferredNetworkMode = decodeNullableSerializableElement(descriptor,35, StringSerializer, local_preferredNetworkMode)
                        36 -> local_setInstallLocation = decodeNullableSerializableElement(descriptor,36, StringSerializer, local_setInstallLocation)
                        37 -> local_stayOnWhilePluggedIn = decodeNullableSerializableElement(descriptor,37, StringSerializer, local_stayOnWhilePluggedIn)
                        38 -> local_sysUidCpuPower = decodeNullableSerializableElement(descriptor,38, StringSerializer, local_sysUidCpuPower)
                        39 -> local_userAggregate = decodeNullableSerializableElement(descriptor,39, StringSerializer, local_userAggregate)
                        40 -> local_wifiOn = decodeNullableSerializableElement(descriptor,40, StringSerializer, local_wifiOn)
                        41 -> local_zenMode = decodeNullableSerializableElement(descriptor,41, StringSerializer, local_zenMode)
                        42 -> local_zramEnabled = decodeNullableSerializableElement(descriptor,42, StringSerializer, local_zramEnabled)
                        43 -> local_accelerometerRotation = decodeNullableSerializableElement(descriptor,43, StringSerializer, local_accelerometerRotation)
                        44 -> local_contrastAlpha = decodeNullableSerializableElement(descriptor,44, StringSerializer, local_contrastAlpha)
                        45 -> local_darkModeEnable = decodeNullableSerializableElement(descriptor,45, StringSerializer, local_darkModeEnable)
                        46 -> local_deviceLevelList = decodeNullableSerializableElement(descriptor,46, StringSerializer, local_deviceLevelList)
                        47 -> local_dimScreen = decodeNullableSerializableElement(descriptor,47, StringSerializer, local_dimScreen)
                        48 -> local_displayColorMode = decodeNullableSerializableElement(descriptor,48, StringSerializer, local_displayColorMode)
                        49 -> local_fontScale = decodeNullableSerializableElement(descriptor,49, StringSerializer, local_fontScale)
                        50 -> local_isSmallWindow = decodeNullableSerializableElement(descriptor,50, StringSerializer, local_isSmallWindow)
                        51 -> local_screenAutoBrightnessAdj = decodeNullableSerializableElement(descriptor,51, StringSerializer, local_screenAutoBrightnessAdj)
                        52 -> local_screenBrightness = decodeNullableSerializableElement(descriptor,52, StringSerializer, local_screenBrightness)
                        53 -> local_screenBrightnessMode = decodeNullableSerializableElement(descriptor,53, StringSerializer, local_screenBrightnessMode)
                        54 -> local_screenGameMode = decodeNullableSerializableElement(descriptor,54, StringSerializer, local_screenGameMode)
                        55 -> local_screenOffTimeout = decodeNullableSerializableElement(descriptor,55, StringSerializer, local_screenOffTimeout)
                        56 -> local_systemLocales = decodeNullableSerializableElement(descriptor,56, StringSerializer, local_systemLocales)
                        57 -> local_userRotation = decodeNullableSerializableElement(descriptor,57, StringSerializer, local_userRotation)
                        // Index 58 maps to bit 26 of seen2, which is 1 shl 26 = 67108864.
                        58 -> local_volumeMusic = decodeNullableSerializableElement(descriptor,58, StringSerializer, local_volumeMusic)
                        else -> throw UnknownFieldException(index)
                    }
                    // mark the element as present in its mask
                    if (index < 32) seen1 = seen1 or (1 shl index) else seen2 = seen2 or (1 shl (index - 32))
                }
            }
            // The masks come first, followed by the 59 values in descriptor index order. For
            // example, input holding only batteryLevel (index 2) and wifiOn (index 40) gives seen1
            // = 1 shl 2 = 4 and seen2 = 1 shl (40 − 32) = 256, and every other argument is its
            // fallback value. The trailing null fills the constructor's last parameter.
            DeviceExtensions(seen1,seen2,local_totalInternalMemory,local_availableInternalMemory,local_batteryLevel,local_isBatterySaver,local_isDarkMode,local_timeZone,local_isVPN,
                local_isSDCardAvl,local_isBluetoothOn,local_isWired,local_memoryThreshold,local_lowMemory,local_isDebug,local_impressionDepth,local_adCTR,local_airplaneMode,
                local_alwaysFinishActivities,local_appIdleConstants,local_appStandbyEnabled,local_batteryStatsConstants,local_dataRoaming1,local_dataRoaming,local_defaultRestrictBackgroundData,
                local_forceAllowOnExternal,local_forceResizableActivities,local_headsUpNotificationsEnabled,local_lowPower,local_mobileDataAlwaysOn,local_ringerMode,local_musicInWhiteList,
                local_needTracking,local_nightDisplayForcedAutoModeAvailable,local_packageVerifierEnable,local_passportAdStatus,local_personalizedAdEnabled,local_preferredNetworkMode,
                local_setInstallLocation,local_stayOnWhilePluggedIn,local_sysUidCpuPower,local_userAggregate,local_wifiOn,local_zenMode,local_zramEnabled,local_accelerometerRotation,
                local_contrastAlpha,local_darkModeEnable,local_deviceLevelList,local_dimScreen,local_displayColorMode,local_fontScale,local_isSmallWindow,local_screenAutoBrightnessAdj,
                local_screenBrightness,local_screenBrightnessMode,local_screenGameMode,local_screenOffTimeout,local_systemLocales,local_userRotation,local_volumeMusic,null)
        }
    }

    /**
     * The work of writing each element is done by DeviceExtensions.`write$Self`, which receives
     * the value, the structure encoder and this descriptor. Any element indices it writes must
     * match the addElement order above.
     */
    override fun serialize(encoder: Encoder, value: DeviceExtensions) {
            // encodeStructure begins the structure, runs the block and then ends it, so the
            // element writes happen between those two calls.
            encoder.encodeStructure(descriptor) {
            // The backticks are needed because the member name contains a dollar sign.
            DeviceExtensions.`write$Self`(value, this, descriptor)

        }
    }
}
