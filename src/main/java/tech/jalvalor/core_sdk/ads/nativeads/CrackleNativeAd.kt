package tech.jalvalor.core_sdk.ads.nativeads

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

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
)
