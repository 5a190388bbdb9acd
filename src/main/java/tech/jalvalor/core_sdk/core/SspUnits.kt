/*
 * Reads an ad unit's per-SSP settings to decide which SSPs may serve it and which id each one
 * loads with. It also picks the full-screen native add-on id loaded beside the unit and the
 * in-house ad that can stand in at a given floor.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * An ad unit's settings per SSP: which SSPs serve it, the SSP ad unit id to load, the add-on
 * (full-screen native) unit ids, and the in-house ad of SSP "13" for a floor.
 */
object SspUnits {
    /**
     * Only the first setting with a matching name counts; later duplicates are ignored.
     */
    private fun settingOf(adUnitInfo: AdConfig, sspName: String): AdUnitSetting? =
        adUnitInfo.sspConfigs.items.firstOrNull { it.name == sspName }

    /** An SSP serves the unit unless the unit's setting for it is switched off. */
    @Suppress("UNUSED_PARAMETER")
    fun isEligible(adUnitInfo: AdConfig, context: Context, ssp: SSP, price: Double): Boolean =
        settingOf(adUnitInfo, ssp.name)?.enabled ?: true

    /** The SSP's own ad unit id from the unit's settings, else the unit's path. */
    @Suppress("UNUSED_PARAMETER")
    fun adUnitIdFor(adUnitInfo: AdConfig, context: Context, ssp: SSP, price: Double): String =
        settingOf(adUnitInfo, ssp.name)?.bidToken?.takeIf { it.isNotEmpty() } ?: adUnitInfo.adUnitPath

    /**
     * The add-on unit loaded beside an ad: the config's full-screen native unit, for the SSPs it
     * enables, under the format the SSP's load reads it as: FSN, or for an in-app bidder its splash
     * (AO) beside a full-screen ad.
     */
    fun addOnAdUnitIds(adUnitInfo: AdConfig, context: Context, ssp: SSP, price: Double): Map<AdFormat, String> {
        // An FSN unit gets no add-on of its own.
        if (adUnitInfo.name == AdFormat.FSN.key) return emptyMap()
        // Uses the first FSN entry in the SDK config that lists this SSP; if there is none, there
        // is no add-on.
        val fsn = AdRequest.sdkConfig.entries.items
            .firstOrNull { it.name == AdFormat.FSN.key && ssp.name in it.enabledSsps.items } ?: return emptyMap()
        // A non-bidding SSP loads the add-on as FSN. A bidder gets it as AO, and only beside an
        // interstitial, rewarded or rewarded interstitial unit; otherwise it gets none.
        val format = when {
            !ssp.isBidSupported -> AdFormat.FSN
            adUnitInfo.name in listOf(AdFormat.I.key, AdFormat.R.key, AdFormat.RI.key) -> AdFormat.AO
            else -> return emptyMap()
        }
        // Passes the FSN entry as the unit, so the id is that entry's token for this SSP or,
        // failing that, the FSN entry's path.
        val id = adUnitIdFor(fsn, context, ssp, price)
        // An empty id yields an empty map instead of a format paired with a blank id.
        return if (id.isEmpty()) emptyMap() else mapOf(format to id)
    }

    /** The best-paying current in-house ad for the unit at or above [floor], if any. */
    fun findBackup(adUnitInfo: AdConfig, floor: Double): InHouseAd? {
        // The time is read once, so every ad is judged against the same instant.
        val now = System.currentTimeMillis()
        // endsAt 0 means the ad has no end. An ad with an empty adUnitName serves any unit of its
        // format. On equal prices maxByOrNull keeps the first in list order. Example: with floor
        // 1.0 and ads at 0.9 and 1.5, the 1.5 ad is returned.
        return AdRequest.SERVER_INFO.ads.items
            .filter { it.formatKey == adUnitInfo.name && it.price >= floor }
            .filter { it.adUnitName.isEmpty() || it.adUnitName == adUnitInfo.id }
            .filter { it.startsAt <= now && (it.endsAt == 0L || it.endsAt > now) }
            .maxByOrNull { it.price }
    }
}
