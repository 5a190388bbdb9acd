/*
 * Builds an SSP at run time as a dynamic proxy whose handler switches on the invoked method's
 * name, so a test can script loads, shows and bids. Load and show record into calls on the
 * caller's thread and post their results to the main looper, so nothing reaches a listener until
 * the test runs that looper.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Proxy
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.BidListener
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.core.InitializedSsps
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * A test-only ad network for the full-screen formats, registered in the core's SSP map under
 * [name]. A load answers on the main looper: the ad goes into the core's cache worth the floor sent
 * plus [margin], then onAdLoaded; with [noFill] it fails, and with [silent] it never answers. A
 * show reports displayed, the impression, a paid event, the reward and dismissed. With a [bid] it
 * bids that price for unit "bid-unit". [calls] records "load:<sspAdUnitId>:<data>" and "show".
 */
class TestSsp(val name: String, private val margin: Double, private val noFill: Boolean = false, private val bid: Double? = null, private val silent: Boolean = false) {
    val calls = mutableListOf<String>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * A method name found in this map is routed to load, and the format is what the ad is cached
     * under.
     */
    private val formats = mapOf(
        "loadInterstitialAd" to AdFormat.I, "loadRewardedAd" to AdFormat.R,
        "loadRewardedInterstitialAd" to AdFormat.RI, "loadAppOpenAd" to AdFormat.AO
    )

    val ssp: SSP = Proxy.newProxyInstance(SSP::class.java.classLoader, arrayOf(SSP::class.java)) { _, method, args ->
        val format = formats[method.name]
        // The three exact names must come before the catch-all "is" prefix, which would also match
        // isBidSupported and answer true even with no bid.
        when {
            method.name == "getName" -> name
            method.name == "isBidSupported" -> bid != null
            // Unlike load and show, the bid is answered at once on the calling thread, with a
            // timestamp one minute ahead of now.
            method.name == "getBid" -> (args[7] as BidListener).onBidSuccess(
                AdResponse(bid!!, System.currentTimeMillis() + 60_000, name, "token", args[6] as String, false, "bid-unit")
            )
            method.name.startsWith("is") -> true
            format != null -> load(format, args)
            method.name.startsWith("show") && method.name.endsWith("Ad") -> show(args)
            else -> null
        }
    } as SSP

    /**
     * Both the map entry and the initialized set point the core at this one proxy, whose calls
     * list the test then reads.
     */
    fun register() {
        AdRequest.sspMap[name] = ssp
        InitializedSsps.add(name)
    }

    private fun load(format: AdFormat, args: Array<Any?>) {
        calls.add("load:${args[1]}:${args[6]}")
        if (silent) return
        val listener = args[2] as CrackleAdListener
        // The value is the floor plus the margin: a floor of 1.0 with a margin of 0.25 gives 1.25,
        // both for the cached ad and for onAdLoaded.
        val value = args[5] as Double + margin
        main.post {
            if (noFill) {
                listener.onAdFailedToLoad(AdsError(3, "no fill"))
            } else {
                // The ad is cached before onAdLoaded fires, so a listener that looks in the cache
                // already finds it.
                ErrorReporter.cacheAd(args[0] as Context, name, format, "ad", args[10] as Int, args[11] as String, CrackleAd(value, 0, 0), "")
                listener.onAdLoaded(value)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun show(args: Array<Any?>) {
        calls.add("show")
        // A reward listener in slot 3 shifts the two callbacks one place right: rewarded shows
        // read them at 4 and 5, other shows at 3 and 4.
        val rewarded = args[3] is CrackleUserRewardListener
        val listener = args[2] as CrackleAdListener
        val onShown = args[if (rewarded) 4 else 3] as () -> Unit
        val onPaidEvent = args[if (rewarded) 5 else 4] as (Double) -> Unit
        // All five steps run in one posted task, so a single looper run delivers the whole show.
        main.post {
            listener.onAdDisplayed()
            onShown()
            onPaidEvent(0.002)
            if (rewarded) (args[3] as CrackleUserRewardListener).onUserRewarded(CrackleReward(5, "coins"))
            listener.onAdDismissed()
        }
    }
}
