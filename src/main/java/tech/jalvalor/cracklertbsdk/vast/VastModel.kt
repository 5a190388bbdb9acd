/*
 * Holds the immutable result of VAST parsing. VastParser builds VastAd and its parts,
 * WrapperLoader wraps the ad in a VastResult, and readers can use either the fields or the alias
 * getters, which return those same fields unchanged. AdTypes holds the supported MIME types as
 * plain lists.
 */
package tech.jalvalor.cracklertbsdk.vast

/** One VAST MediaFile: URL, MIME type and bitrate (kbps, 0 when absent). */
data class VastMediaFile(val url: String?, val type: String?, val bitrate: Int) {
    /**
     * Same value as type, under a second name.
     */
    val mimeType: String? get() = type
}

/** The Linear creative: media files, duration and skip offset (seconds), tracking events by name. */
data class VastCreative(
    val mediaFiles: List<VastMediaFile>?,
    val duration: Double?,
    val offset: Double?,
    val trackingEvents: Map<String, List<String>>?
) {
    val events: Map<String, List<String>>? get() = trackingEvents
}

/** A companion (end card): static image, iframe or HTML resource, click-through and trackers. */
data class VastCompanion(
    val type: String?,
    val resource: String?,
    val iframe: String?,
    val html: String?,
    val clickThroughUrl: String?,
    val clickTrackers: List<String>,
    val trackingEvents: Map<String, List<String>>?
) {
    /**
     * From VastParser, iframe, html and clickThroughUrl are empty strings rather than null when
     * their tags are absent. Type and resource are null only when the companion has no
     * StaticResource.
     */
    val mimeType: String? get() = type
    val staticResourceUrl: String? get() = resource
    val iframeResource: String? get() = iframe
    val htmlResource: String? get() = html
    val clickUrl: String? get() = clickThroughUrl
    val clickUrls: List<String> get() = clickTrackers
}

/** An icon (privacy icon): static image, click-through, click and view trackers. */
data class VastIcon(
    val resource: String?,
    val mimeType: String?,
    val clickThroughUrl: String?,
    val clickTrackers: List<String>,
    val viewTrackers: List<String>
) {
    /**
     * imageUrl and staticResourceUrl both return resource. It is null, like mimeType, only when
     * the icon has no StaticResource.
     */
    val staticResourceUrl: String? get() = resource
    val imageUrl: String? get() = resource
    val clickUrl: String? get() = clickThroughUrl
}

/** An OM verification script: vendor key, script URL and its parameters. */
data class VastVerification(val vendor: String, val jsResource: String, val params: String)

/** A parsed VAST ad (InLine, with the trackers of any wrappers merged in). */
data class VastAd(
    val creative: VastCreative?,
    val clickThroughUrl: String?,
    val clickTrackers: List<String>,
    val impressionTrackers: List<String>,
    val errorTrackers: List<String>?,
    val icons: List<VastIcon>?,
    val companions: List<VastCompanion>?,
    val trackers: List<VastVerification>
) {
    /**
     * errorTrackers is never null from VastParser: an InLine always gives a list, and the wrapper
     * path turns null into an empty list before appending.
     */
    val clickUrl: String? get() = clickThroughUrl
    val clickUrls: List<String> get() = clickTrackers
    val impressionUrls: List<String> get() = impressionTrackers
    val errorUrls: List<String>? get() = errorTrackers
}

/** Outcome of loading VAST markup through its wrappers. */
sealed class VastResult {
    /**
     * WrapperLoader builds Success only when the creative has at least one media file. Failure
     * carries a text reason, not an exception.
     */
    data class Success(val ad: VastAd) : VastResult()
    data class Failure(val reason: String) : VastResult()
}

/** MIME types the players and end cards support, in order of preference. */
object AdTypes {
    val videoTypes = listOf(
        "video/mp4", "video/webm", "video/3gpp", "video/x-quicktime",
        "application/x-mpegURL", "application/x-mpegurl", "application/dash+xml"
    )
    val companionTypes = listOf("image/png", "image/jpeg", "image/jpg", "image/gif", "image/webp")
}
