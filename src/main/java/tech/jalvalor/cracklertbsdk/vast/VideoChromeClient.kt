/*
 * Supplies a 1x1 ARGB_8888 bitmap as the WebView's default video poster, or null if creating it
 * throws.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.graphics.Bitmap
import android.webkit.WebChromeClient

/** Chrome client of the video pages: no grey poster before the first frame. */
open class VideoChromeClient : WebChromeClient() {
    override fun getDefaultVideoPoster(): Bitmap? =
        runCatching { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }.getOrNull()
}
