package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.core.BidResponse
import tech.jalvalor.core_sdk.core.Network
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Holds the callback and task types that carry load state between asynchronous steps, so each step
 * resumes with the same arguments it started with.
 */
class CrackleAdLoader {
    /**
     * Every nested handler and task calls back into this companion, so renaming its load functions
     * or parameters means updating all of them.
     */
    companion object LoadHelper {
        /**
         * Orders networks by ascending ssp.getName() using natural String order, which is
         * case-sensitive ("B" sorts before "a"). The type parameter T is not used by compare.
         */
        private class ProviderNameComparator<T> : Comparator<Network> {
            override fun compare(o1: Network, o2: Network): Int {
                return compareValues(o1.ssp.getName(), o2.ssp.getName())
            }
        }

        /**
         * Error callback for the multi-format path. It keeps the response it was built with and
         * pairs it with whichever error arrives.
         */
        private class ListErrorHandler(
            private val context: Context,
            private val x: List<AdFormat>,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int,
            private val type: AdResponse,
            private val w: Int
        ) : (AdsError) -> Unit {
            /**
             * Always resumes with needRetry = true. The captured response and the incoming error
             * are passed on together, so the next step sees both results.
             */
            override fun invoke(error: AdsError) {
                LoadHelper.loadFormatsFromSspMap(
                    context = context,
                    formats = x,
                    p = p,
                    n = n,
                    q = q,
                    r = r,
                    e = e,
                    v = v,
                    y = y,
                    vt = vt,
                    type = type,
                    needRetry = true,
                    error = error,
                    w = w
                )
            }
        }

        /**
         * Mirror of ListErrorHandler. It keeps the error it was built with and pairs it with
         * whichever response arrives.
         */
        private class ListResponseHandler(
            private val context: Context,
            private val x: List<AdFormat>,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int,
            private val error: AdsError,
            private val w: Int
        ) : (AdResponse) -> Unit {
            /**
             * Always resumes with needRetry = true. The incoming response replaces the captured
             * one, while the captured error is passed on unchanged.
             */
            override fun invoke(type: AdResponse) {
                LoadHelper.loadFormatsFromSspMap(
                    context = context,
                    formats = x,
                    p = p,
                    n = n,
                    q = q,
                    r = r,
                    e = e,
                    v = v,
                    y = y,
                    vt = vt,
                    type = type,
                    needRetry = true,
                    error = error,
                    w = w
                )
            }
        }

        /**
         * Response callback that resumes loading on one fixed SSP. It keeps every argument of the
         * original call except the values taken from the response.
         */
        private class PairResponseHandler(
            private val pair: Pair<List<String>, List<String>>,
            private val ssp: SSP,
            private val context: Context,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int,
            private val ae: Int,
            private val ad: Boolean,
            private val ie: String,
            private val av: Int
        ) : (AdResponse) -> Unit {
            /**
             * The file and it arguments come from the response's i and p fields. Only pair.first
             * is passed as the format list.
             */
            override fun invoke(t: AdResponse) {
                LoadHelper.loadFormatsFromSsp(
                    ssp = ssp,
                    context = context,
                    p = p,
                    n = n,
                    q = q,
                    r = r,
                    e = e,
                    v = v,
                    y = y,
                    vt = vt,
                    ae = ae,
                    ad = ad,
                    ie = ie,
                    av = av,
                    file = t.i,
                    it = t.p,
                    type = t,
                    formats = pair.first,
                    needRetry = true
                )
            }
        }

        /**
         * Error callback that drops the error and any retry state. It restarts from startLoad with
         * only the base arguments.
         */
        private class ErrorFallbackHandler(
            private val context: Context,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int
        ) : (AdsError) -> Unit {
            /**
             * The AdsError argument is never read here, so whatever caused the failure does not
             * affect the restarted load.
             */
            override fun invoke(error: AdsError) {
                LoadHelper.startLoad(context, p, n, q, r, e, v, y, vt)
            }
        }

        /**
         * Same ordering as ProviderNameComparator: ascending, case-sensitive order of
         * ssp.getName().
         */
        private class SspNameComparator<T> : Comparator<Network> {
            override fun compare(o1: Network, o2: Network): Int {
                return compareValues(o1.ssp.getName(), o2.ssp.getName())
            }
        }

        /**
         * Single-config counterpart of ListResponseHandler. It has no format list, and it routes
         * to loadFromSspMap instead.
         */
        private class ResponseRetryHandler(
            private val context: Context,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int,
            private val error: AdsError,
            private val w: Int
        ) : (AdResponse) -> Unit {
            /**
             * Forces needRetry = true. The incoming response is paired with the error captured at
             * construction.
             */
            override fun invoke(type: AdResponse) {
                LoadHelper.loadFromSspMap(
                    context = context,
                    p = p,
                    n = n,
                    q = q,
                    r = r,
                    e = e,
                    v = v,
                    y = y,
                    vt = vt,
                    type = type,
                    needRetry = true,
                    error = error,
                    w = w
                )
            }
        }

        /**
         * Single-config counterpart of ListErrorHandler. It keeps the response it was built with
         * and pairs it with the incoming error.
         */
        private class ErrorRetryHandler(
            private val context: Context,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int,
            private val type: AdResponse,
            private val w: Int
        ) : (AdsError) -> Unit {
            /**
             * Forces needRetry = true. The incoming error is paired with the response captured at
             * construction.
             */
            override fun invoke(error: AdsError) {
                LoadHelper.loadFromSspMap(
                    context = context,
                    p = p,
                    n = n,
                    q = q,
                    r = r,
                    e = e,
                    v = v,
                    y = y,
                    vt = vt,
                    type = type,
                    needRetry = true,
                    error = error,
                    w = w
                )
            }
        }

        // Posted task that repeats a single-config load with the captured state
        private class RetryLoadTask(
            private val helper: LoadHelper,
            private val context: Context,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val ae: Int,
            private val vt: Int,
            private val alt: AdResponse,
            private val retry: Boolean,
            private val error: AdsError,
            private val w: Int
        ) : Runnable {
            /**
             * The captured ae is passed as y. needRetry is the stored flag and is not forced to
             * true, unlike the callback handlers.
             */
            override fun run() {
                helper.loadFromSspMap(
                    context = context,
                    p = p,
                    n = n,
                    q = q,
                    r = r,
                    e = e,
                    v = v,
                    y = ae,
                    vt = vt,
                    type = alt,
                    needRetry = retry,
                    error = error,
                    w = w
                )
            }
        }

        /**
         * Runnable wrapper so a call to loadFormatsFromSspOnce can be posted for later execution.
         * Every task built with the same AtomicBoolean shares that one flag instance.
         */
        private class LoadFormatsFromSspTask(
            private val started: AtomicBoolean,
            private val sspName: String,
            private val context: Context,
            private val x: List<AdFormat>,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val ae: Int,
            private val vt: Int,
            private val alt: AdResponse,
            private val ad: Boolean,
            private val ie: String,
            private val av: Int,
            private val bid: BidResponse
        ) : Runnable {
            /**
             * Forwards every captured value unchanged. The started flag is passed by reference, so
             * any change made during the call can be seen by other holders of it.
             */
            override fun run() {
                LoadHelper.loadFormatsFromSspOnce(
                    started = started,
                    sspName = sspName,
                    context = context,
                    x = x,
                    p = p,
                    n = n,
                    q = q,
                    r = r,
                    e = e,
                    v = v,
                    y = y,
                    ae = ae,
                    vt = vt,
                    alt = alt,
                    ad = ad,
                    ie = ie,
                    av = av,
                    bid = bid
                )
            }
        }

        /**
         * Like LoadFormatsFromSspTask, but it targets loadFormatsFromSspAlt, which takes no n
         * argument.
         */
        private class LoadFormatsFromSspAltTask(
            private val sspName: String,
            private val started: AtomicBoolean,
            private val context: Context,
            private val x: List<AdFormat>,
            private val p: AdConfig,
            private val q: CrackleAdViewAdListener,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val ae: Int,
            private val vt: Int,
            private val alt: AdResponse,
            private val ad: Boolean,
            private val ie: String,
            private val av: Int,
            private val bid: BidResponse
        ) : Runnable {
            override fun run() {
                LoadHelper.loadFormatsFromSspAlt(
                    sspName = sspName,
                    started = started,
                    context = context,
                    x = x,
                    p = p,
                    q = q,
                    r = r,
                    e = e,
                    v = v,
                    y = y,
                    ae = ae,
                    vt = vt,
                    alt = alt,
                    ad = ad,
                    ie = ie,
                    av = av,
                    bid = bid
                )
            }
        }

        /**
         * Runnable wrapper for the single-config loadFromSsp. It has the same shared-flag
         * behaviour as the format tasks, but carries no format list and no bid.
         */
        private class LoadFromSspTask(
            private val started: AtomicBoolean,
            private val sspName: String,
            private val context: Context,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val ae: Int,
            private val vt: Int,
            private val alt: AdResponse,
            private val ad: Boolean,
            private val ie: String,
            private val av: Int
        ) : Runnable {
            override fun run() {
                LoadHelper.loadFromSsp(
                    started = started,
                    sspName = sspName,
                    context = context,
                    p = p,
                    n = n,
                    q = q,
                    r = r,
                    e = e,
                    v = v,
                    y = y,
                    ae = ae,
                    vt = vt,
                    alt = alt,
                    ad = ad,
                    ie = ie,
                    av = av
                )
            }
        }

        /**
         * Runnable wrapper for a deferred call to loadFormatsFromSspMap with the captured response
         * and error.
         */
        private class LoadFormatsFromSspMapTask(
            private val helper: LoadHelper,
            private val context: Context,
            private val x: List<AdFormat>,
            private val p: AdConfig,
            private val n: String,
            private val q: CrackleAdViewAdListener,
            private val r: Double,
            private val e: Boolean,
            private val v: () -> Unit,
            private val y: Int,
            private val vt: Int,
            private val alt: AdResponse,
            private val retry: Boolean,
            private val error: AdsError,
            private val w: Int
        ) : Runnable {
            /**
             * needRetry comes from the stored retry flag. A task built with retry = false
             * therefore resumes without retry, unlike the handlers, which always pass true.
             */
            override fun run() {
                helper.loadFormatsFromSspMap(
                    context = context,
                    formats = x,
                    p = p,
                    n = n,
                    q = q,
                    r = r,
                    e = e,
                    v = v,
                    y = y,
                    vt = vt,
                    type = alt,
                    needRetry = retry,
                    error = error,
                    w = w
                )
            }
        }

        /**
         * Maps a network to its SSP's name, for grouping or keying networks by provider.
         */
        private object ProviderNameMapper : (Network) -> String {
            override fun invoke(network: Network): String {
                return network.ssp.getName()
            }
        }

        /**
         * Returns the same value as ProviderNameMapper: network.ssp.getName().
         */
        private object SspNameMapper : (Network) -> String {
            override fun invoke(network: Network): String {
                return network.ssp.getName()
            }
        }
    }
}
