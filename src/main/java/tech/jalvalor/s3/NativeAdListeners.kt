package tech.jalvalor.s3

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The AdListener of a full-screen native (FSN) add-on. Its failure counts down the group's shared
 * counter; [onImpression] is the impression lambda the core hands to load.
 */
internal class FullScreenNativeListener(
    private val counter: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val onImpression: () -> Unit,
) : AdListener() {

    override fun onAdFailedToLoad(error: LoadAdError) {
        error.responseInfo?.let { ErrorReporter.logResponse(it.toString(), context) }
        if (counter.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(error.code, error.message))
        }
    }

    override fun onAdImpression() {
        onImpression()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }
}

internal typealias AppOpenNativeAdListener = FullScreenNativeListener
internal typealias InterstitialNativeAdListener = FullScreenNativeListener
internal typealias RewardedNativeAdListener = FullScreenNativeListener
internal typealias RewardedInterstitialNativeAdListener = FullScreenNativeListener

/**
 * The AdListener of a banner, native or unified load. A banner with add-ons shares a counter and a
 * loaded flag with them; a single load has neither and reports its failure at once. The impression
 * is recorded under the request id, which carries the "_millis" suffix added at fill.
 */
internal class ViewAdListener(
    private val counter: AtomicInteger?,
    private val loaded: AtomicBoolean?,
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val requestId: Ref.ObjectRef<String>,
    private val onImpression: () -> Unit,
) : AdListener() {

    constructor(
        listener: CrackleAdViewAdListener,
        context: Context,
        requestId: Ref.ObjectRef<String>,
        onImpression: () -> Unit,
    ) : this(null, null, listener, context, requestId, onImpression)

    override fun onAdFailedToLoad(error: LoadAdError) {
        error.responseInfo?.let { ErrorReporter.logResponse(it.toString(), context) }
        if (counter == null || (counter.decrementAndGet() == 0 && loaded?.get() != true)) {
            listener.onAdFailedToLoad(AdsError(error.code, error.message))
        }
    }

    override fun onAdImpression() {
        ErrorReporter.trackImpression(requestId.element)
        onImpression()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }
}

internal typealias NativeLoadCallback = ViewAdListener
internal typealias BannerLoadCallback = ViewAdListener
internal typealias BannerNativeFailedListener = ViewAdListener
internal typealias UnifiedLoadCallback = ViewAdListener

/**
 * Takes the place, inside the ad view, of a MediaView that stays where it already plays video. It
 * is registered as neither MediaView nor ImageView.
 */
internal class PlaceholderView(context: Context) : View(context)
