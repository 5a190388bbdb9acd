/*
 * Gathers device signals for a bid request and stores them as a single Device in
 * BidContext.device. These signals are the advertising ID info, the country and operator from
 * telephony, a user agent, the display metrics, a hashed Android ID, the time zone offset and a
 * device type. Most lookups are wrapped in runCatching, so a failure becomes null or an empty
 * string instead of aborting collection. collect must run in a coroutine, and it switches to the
 * main dispatcher only to fetch the user agent. The callback runs last, after the device has been
 * stored.
 */
package tech.jalvalor.cracklertbsdk.core.domain.manager

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Device
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Geo
import tech.jalvalor.cracklertbsdk.core.domain.extension.connectionType
import tech.jalvalor.cracklertbsdk.core.domain.extension.hash
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

internal class DeviceInfoCollector(
    private val context: Context,
    private val callback: Runnable
) {
    suspend fun collect() {
        // Any exception here yields null, so the lmt field later falls back to 0 and the
        // advertising ID to an empty string.
        val gaid = runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context) }.getOrNull()
        val tm = runCatching { context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }.getOrNull()

        val country = runCatching {
            val net = tm?.networkCountryIso.orEmpty()
            // Converts the two-letter network country to three letters, for example "us" gives
            // "USA", and uses the default locale's country when the network reports none.
            if (net.isEmpty()) Locale.getDefault().isO3Country else Locale("", net).isO3Country
        }.getOrElse { "" }

        val ua = withContext(Dispatchers.Main) { UserAgentFetcher(context).fetch().toString() }
        val dm = context.resources.displayMetrics

        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }.getOrElse { "" }

        val user = BidContext.user

        // The offset at the current instant, including daylight saving, is divided from
        // milliseconds into minutes, so UTC+5:30 gives 19800000 / 60000 = 330.
        val tz = (TimeZone.getDefault().getOffset(Calendar.getInstance(TimeZone.getDefault()).time.time) / (60 * 1000))
        val geo = Geo(country, tz)

        // This is 1 only when ad ID info was obtained and its limit flag is set.
        val lmt = if (gaid?.isLimitAdTrackingEnabled == true) 1 else 0

        val isTV = run {
            val tvByUi = runCatching {
                val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            }.getOrNull() == true
            val leanback = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            // A device counts as a TV if either the UI mode reports television or the leanback
            // feature is present.
            tvByUi || leanback
        }
        // Matches both the LARGE and XLARGE size classes.
        val isLargeScreen = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE

        // 3: TV, 5: large screen, 4: any other device
        val devType = when {
            // The TV check comes first, so a large-screen TV is reported as 3.
            isTV -> 3
            isLargeScreen -> 5
            else -> 4
        }

        val device = Device(
            geo,
            0,
            lmt,
            ua,
            devType,
            Build.BRAND.orEmpty(),
            Build.MODEL.orEmpty(),
            "Android",
            Build.VERSION.RELEASE.orEmpty(),
            Build.HARDWARE.orEmpty(),
            dm.heightPixels,
            dm.widthPixels,
            dm.densityDpi,
            dm.density,
            1,
            Locale.getDefault().language.orEmpty(),
            tm?.networkOperatorName.orEmpty(),
            "${context.resources.configuration.mcc}-${context.resources.configuration.mnc}",
            context.connectionType(),
            gaid?.id.orEmpty(),
            context.hash(androidId, "SHA-1"),
            context.hash(androidId, "MD5"),
            BidContext.deviceExtensions(),
            MiscUtils.crackleId.get()
        )

        // The device is assigned before the callback so that anything the callback triggers reads
        // the new value.
        BidContext.device = device
        callback.run()
    }
}
