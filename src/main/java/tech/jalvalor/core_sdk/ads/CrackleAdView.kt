/*
 * Shows one cached banner inside a FrameLayout. setAd records which CachedAd the view owns,
 * renderAd swaps in its views, and releaseAd clears them. releaseAd also passes each ad object to
 * destroyBannerAd of the SSP found under the ad's sspName.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.CachedAd

/**
 * The view a banner is shown in: it holds the views an SSP loaded for one cached ad, and hands
 * the ad back to that SSP when it is released.
 */
class CrackleAdView(context: Context) : FrameLayout(context) {
    private var ad: CachedAd? = null

    internal fun setAd(cachedAd: CachedAd) {
        ad = cachedAd
    }

    /** Shows the SSP's views of [cachedAd] (a View or a list of Views) in place of any earlier ones. */
    internal fun renderAd(cachedAd: CachedAd) {
        removeAllViews()
        // cachedAd.ad is either a List or a single object, and entries that are not Views are
        // skipped.
        val views = (cachedAd.ad as? List<*>) ?: listOf(cachedAd.ad)
        views.filterIsInstance<View>().forEach {
            (it.parent as? ViewGroup)?.removeView(it)
            addView(it)
        }
    }

    /** Removes the banner and lets the SSP that loaded it destroy it. */
    fun releaseAd() {
        removeAllViews()
        ad?.let { cached ->
            ((cached.ad as? List<*>) ?: listOf(cached.ad)).filterNotNull()
                .forEach { AdRequest.sspMap[cached.sspName]?.destroyBannerAd(it) }
        }
        // Cleared so that a second releaseAd destroys nothing again.
        ad = null
    }
}
