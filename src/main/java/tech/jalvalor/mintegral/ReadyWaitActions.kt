/*
 * Supplies two function objects that SplashAddOnLoadListener hands to ErrorReporter.awaitReady:
 * one for when the handler becomes ready and one for when it never does. Each holds only what it
 * was built with, so every call repeats the same work on the same objects.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Success step of ErrorReporter.awaitReady: caches the ready ad under [format] for the fixed 55
 * minutes, then reports its price.
 */
class CacheAdAction(
    private val format: AdFormat,
    private val onPrice: (Double) -> Unit,
    private val price: Double,
    private val context: Context,
    private val adapter: SSP,
    private val ad: Any,
    private val placement: String,
    private val crackleAd: CrackleAd
) : () -> Unit {
    override fun invoke() {
        // The application context is cached rather than the given one, so no Activity is held. ad
        // is whatever the caller built, either the bare handler or a list of the handler and its
        // unit id.
        ErrorReporter.cacheAd(context.applicationContext, adapter.name, format, ad, 55, placement, crackleAd, "")
        // The price is divided by 1000 before onPrice sees it, so a price of 2.5 reaches onPrice
        // as 0.0025.
        EcpmReporter.report(price, 1000.0, onPrice)
    }
}

/** Last step of ErrorReporter.awaitReady when the ad never got ready: frees the handler. */
class ReleaseAction(private val handler: Any) : () -> Unit {
    override fun invoke() {
        // Each handler class has its own release call. A handler of any type not listed is left
        // untouched, and no error is raised.
        when (handler) {
            is MBSplashHandler -> handler.onDestroy()
            is MBNewInterstitialHandler -> handler.clearVideoCache()
            is MBBidNewInterstitialHandler -> handler.clearVideoCache()
            is MBRewardVideoHandler -> handler.clearVideoCache()
            is MBBidRewardVideoHandler -> handler.clearVideoCache()
        }
    }
}
