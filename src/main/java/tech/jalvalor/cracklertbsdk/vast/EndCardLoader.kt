/*
 * Builds the end card page from the bundled template video_ad_ec.html, puts in the creative and
 * privacy icon, and loads the result into the video's WebView. load shows and wires the close
 * button first, then reads the template, swaps in an image, iframe or HTML resource, and rewrites
 * script and icon references. Any error while doing this finishes the activity. onCloseClicked
 * reports the close event to the listener, starts a fresh event list and finishes.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import java.util.Collections

class EndCardLoader(
    private val closeView: ImageView,
    private val video: ShowFullScreenVideo
) {
    /**
     * The close view is made visible and given its listener before the template is read, so it is
     * set up even when a later step finishes the activity.
     */
    fun load() {
        try {
            closeView.visibility = View.VISIBLE
            closeView.setOnClickListener {
                onCloseClicked(video, it)
            }
            var htmlEndCard: String? = null
            try {
                // The whole asset is read as one string. If it cannot be opened or read, the
                // activity finishes at once, so the code below can rely on htmlEndCard not being
                // null.
                htmlEndCard = video.assets.open("video_ad_ec.html").bufferedReader().use {
                    it.readText()
                }
            } catch (_: Throwable) {
                video.finish()
                return
            }
            try {
                // Branches are tried in order: a static image, which needs a non-empty mime type
                // listed in AdTypes.companionTypes and a non-empty url, then an iframe, then raw
                // HTML. If none match, the placeholder tag stays in the page.
                if (video.endCardMimeType != "" && AdTypes.companionTypes.contains(video.endCardMimeType) && video.endCardStaticResourceUrl != "") {
                    // A locally stored image comes first. Otherwise the remote url is used only
                    // when isOnline is true, and if it is not, the ad finishes.
                    htmlEndCard = if (video.localEndCardUrl != "") {
                        // The url is escaped for the attribute, so a url containing a&b is written
                        // as a&amp;b.
                        htmlEndCard!!.replace(
                            "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                            """
                        <img id="endCardImg" src="${TextUtils.htmlEncode(video.localEndCardUrl)}" alt="" > </img>
                    """.trimIndent()
                        )
                    } else {
                        if (!video.isOnline.get()) {
                            video.finish()
                            return
                        }
                        htmlEndCard!!.replace(
                            "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                            """
                        <img id="endCardImg" src="${TextUtils.htmlEncode(video.endCardStaticResourceUrl)}" alt="" > </img>
                    """.trimIndent()
                        )
                    }
                } else if (video.endCardIframeResource != "") {
                    htmlEndCard = htmlEndCard!!.replace(
                        "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                        """
                    <iframe id="endCardImg" src="${TextUtils.htmlEncode(video.endCardIframeResource)}" alt="" > </iframe> 
                """.trimIndent()
                    )
                } else if (video.endCardHtmlResource != "") {
                    // The HTML resource is put in as markup, without escaping.
                    htmlEndCard = htmlEndCard!!.replace(
                        "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" alt=\"\" />",
                        "${video.endCardHtmlResource}"
                    )
                }
                // Every occurrence of mraid.js is pointed at the bundled asset, so the page loads
                // the local script.
                htmlEndCard = htmlEndCard!!.replace(
                    "mraid.js",
                    "file:///android_asset/mraid.js"
                )
                // The privacy icon uses the remote url when online and the local copy when
                // offline.
                htmlEndCard = if (video.isOnline.get()) {
                    htmlEndCard.replace(
                        "PRIVACY_IMG",
                        video.iconResourceUrl
                    )
                } else {
                    htmlEndCard.replace(
                        "PRIVACY_IMG",
                        video.localIconUrl
                    )
                }
                // With the asset base url, relative paths in the page resolve against bundled
                // assets. If webView is null, nothing loads and the activity stays open.
                video.webView?.loadDataWithBaseURL(
                    "file:///android_asset/",
                    htmlEndCard!!,
                    "text/html",
                    "UTF-8",
                    null
                )
            } catch (_: Throwable) {
                video.finish()
            }
        } catch (_: Throwable) {
            video.finish()
        }
    }

    companion object {
        fun onCloseClicked(video: ShowFullScreenVideo, view: View?) {
            // The close event is appended before the listener receives the list. The list is then
            // replaced, so events added later do not go into the list that was handed over.
            video.events.add(Pair(System.currentTimeMillis(), "closeLinear"))
            ShowFullScreenVideo.listener?.onAdClosed(video.events)
            video.events = Collections.synchronizedList(arrayListOf())
            video.finish()
        }
    }
}
