package tech.jalvalor.core_sdk.ads.nativeads

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import tech.jalvalor.core_sdk.core.AdRequest

/**
 * A loaded native ad: the network's own ad object [ad] (handed back to the SSP named [sspName] to
 * render or destroy it), the loader that made it where the network needs it kept, and its assets.
 */
class CrackleNativeAd(
    val ad: Any,
    val sspName: String,
    val adLoader: Any? = null,
    val headline: String? = null,
    val body: String? = null,
    val callToAction: String? = null,
    val starRating: Double? = null,
    val store: String? = null,
    val advertiser: String? = null,
    val iconUri: Uri? = null,
    val iconDrawable: Drawable? = null,
    val imageUri: Uri? = null,
    val imageDrawable: Drawable? = null,
    val mediaView: View? = null,
    val hasVideoContent: Boolean? = null,
    val isVideoAd: Boolean = false
) {
    /**
     * Renders the ad into the layout of [binder] through the SSP that loaded it, which binds its
     * assets to the binder's views; null when that SSP is not registered.
     */
    fun render(context: Context, binder: CrackleNativeAdViewBinder): ViewGroup? =
        AdRequest.sspMap[sspName]?.showNativeAd(context, this, binder)
}
