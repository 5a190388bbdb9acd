/*
 * Adds banner and native behavior on top of the SSP that TestSsp builds, delegating every other
 * SSP call to it. Both banner load methods record their format list and answer with a one-TextView
 * list under the first format. The native load answers with a CrackleNativeAd under AdFormat.N.
 * register must run before a load so the core finds this instance by name and counts it as
 * initialized.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.core.InitializedSsps
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * A test-only ad network for banners and native ads (the full-screen calls go to [TestSsp]). A load
 * answers on the main looper: a banner view, or a native ad for the native load, goes into the
 * core's cache worth the floor sent plus [margin], then onAdLoaded (with [noFill], onAdFailedToLoad; with [silent], no
 * answer). With a [bid] it bids as [TestSsp] does. showNativeAd inflates the
 * binder's layout and sets its headline and call to action. [formats] records each banner load's
 * format list.
 */
class BannerNativeTestSsp(name: String, private val margin: Double, private val noFill: Boolean = false, bid: Double? = null, private val silent: Boolean = false) : SSP by TestSsp(name, margin, bid = bid).ssp {
    /**
     * Holds one entry per banner or unified load, in call order, recorded even when the SSP is
     * silent or has no fill; native loads add nothing.
     */
    val formats = mutableListOf<List<AdFormat>>()
    private val main = Handler(Looper.getMainLooper())

    fun register() {
        // Overwrites any SSP already registered under the same name.
        AdRequest.sspMap[name] = this
        InitializedSsps.add(name)
    }

    private fun answer(context: Context, format: AdFormat, ad: Any, price: Double, tag: String, requestId: String, listener: CrackleAdViewAdListener) {
        // Returning before the post means neither callback ever fires, so only the core's load
        // timeout can end the wait.
        if (silent) return
        main.post {
            // Reports code 3 and leaves the posted block, so nothing is cached.
            if (noFill) return@post listener.onAdFailedToLoad(AdsError(3, "no fill"))
            // Caches and reports the same price: floor 0.5 plus margin 0.25 gives 0.75. The size
            // is always 320 by 50, and the 55 matches loadOptions in the tests' configure.
            ErrorReporter.cacheAd(context, name, format, ad, 55, tag, CrackleAd(price + margin, 320, 50), requestId)
            listener.onAdLoaded(price + margin)
        }
    }

    /**
     * The text names the SSP and the unit id it was sent, e.g. "a banner a-RU".
     */
    private fun banner(context: Context, adUnitId: String, formats: List<AdFormat>) =
        listOf(TextView(context).apply { text = "$name banner $adUnitId" })

    override fun loadNativeAd(context: Context, adUnitId: String, listener: CrackleAdViewAdListener, onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any, timeout: Long, extras: Bundle, cacheMinutes: Int, tag: String, requestId: String) =
        answer(context, AdFormat.N, CrackleNativeAd(adUnitId, name, headline = "Headline of $adUnitId", callToAction = "Install"), price, tag, requestId, listener)

    override fun loadBannerAd(context: Context, adUnitId: String, formats: List<AdFormat>, listener: CrackleAdViewAdListener, onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, cacheMinutes: Int, isCache: Boolean, tag: String, requestId: String) {
        this.formats.add(formats)
        answer(context, formats[0], banner(context, adUnitId, formats), price, tag, requestId, listener)
    }

    override fun loadUnifiedAd(context: Context, adUnitId: String, formats: List<AdFormat>, listener: CrackleAdViewAdListener, onImpression: () -> Unit, onPaidEvent: (Double) -> Unit, price: Double, data: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, cacheMinutes: Int, isCache: Boolean, tag: String, extraId: String, requestId: String) {
        this.formats.add(formats)
        answer(context, formats[0], banner(context, adUnitId, formats), price, tag, requestId, listener)
    }

    override fun showNativeAd(context: Context, ad: CrackleNativeAd, binder: CrackleNativeAdViewBinder): ViewGroup {
        // The layout is inflated without a parent. The binder's headline id must exist in it,
        // while the call to action is set only when that view is a TextView.
        val root = LayoutInflater.from(context).inflate(binder.layoutResourceId, null) as ViewGroup
        root.findViewById<TextView>(binder.headlineTextViewId).text = ad.headline
        (root.findViewById<View>(binder.callToActionButtonId) as? TextView)?.text = ad.callToAction
        return root
    }
}
