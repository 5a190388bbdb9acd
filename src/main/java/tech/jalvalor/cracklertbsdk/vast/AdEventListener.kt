/*
 * Callbacks that the full-screen player raises over an ad's life: display, progress, clicks,
 * volume, skip, close, end card and errors. Only the last four have empty default bodies, so an
 * implementor must override every other event. StartTask calls onAdReady right after the OM start
 * event.
 */
package tech.jalvalor.cracklertbsdk.vast

/**
 * Events of the full-screen VAST player (ShowFullScreenVideo and its end card).
 */
interface AdEventListener {
    fun onAdDisplayed()
    fun onAdImpression()
    fun onFirstQuartile()
    fun onMidpoint()
    fun onThirdQuartile()
    fun onVideoCompleted()
    fun onAdClicked(fromVideo: Boolean)
    fun onMute()
    fun onUnmute()
    fun onVideoSkipped()
    fun onAdClosed(events: MutableList<Pair<Long, String>>)
    fun onAdError(errorCode: Int, errMsg: String)
    fun onEndCardShown()
    fun onAdViewabilityGenerated()

    /** The player started; the icon is on screen. */
    fun onAdReady() {}
    fun onAdIdle() {}
    fun onPrivacyIconClicked() {}
    fun onCloseClicked() {}
}
