/*
 * Turns VAST markup into a VastAd and follows Wrapper tags recursively. The public parse moves to
 * the IO dispatcher because wrapper URIs are fetched. The private parse reads one document. For a
 * Wrapper, it fetches and parses the tagged URI with one less depth, then appends this level's
 * trackers after the inner ones. All tag lookups go through the Element helpers at the bottom,
 * which search every descendant, not only direct children.
 */
package tech.jalvalor.cracklertbsdk.vast

import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import org.xml.sax.InputSource
import tech.jalvalor.cracklertbsdk.network.UrlFetch
import java.io.StringReader

/**
 * Parses VAST markup. A Wrapper's VASTAdTagURI is fetched and parsed in turn, up to
 * [maxWrapperDepth] levels, and the wrapper's impression, error, click and event trackers are
 * merged into the InLine ad. Returns null for markup that holds no ad.
 */
class VastParser(private val adm: String, private val maxWrapperDepth: Int) {

    suspend fun parse(): VastAd? = withContext(Dispatchers.IO) { parse(adm, maxWrapperDepth) }

    /**
     * Throws on malformed XML or an invalid wrapper URL, and WrapperLoader catches that. With
     * depth 5, a chain of five Wrappers is followed and the InLine under them is parsed at depth
     * 0, while a sixth Wrapper returns null.
     */
    private fun parse(xml: String, depth: Int): VastAd? {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(InputSource(StringReader(xml.trim())))
        // Only the first Ad in document order is used.
        val ad = doc.documentElement.child("Ad") ?: return null
        val impressions = ad.texts("Impression")
        val errors = ad.texts("Error")
        val clickTrackers = ad.texts("ClickTracking")
        // Read before the Wrapper/InLine branch, so a Wrapper's Linear events can be merged into
        // the inner creative.
        val events = trackingEvents(ad.child("Linear"))
        val wrapper = ad.child("Wrapper")
        if (wrapper != null) {
            val uri = wrapper.text("VASTAdTagURI")
            if (depth <= 0 || uri.isEmpty()) return null
            val inner = parse(UrlFetch(URL(uri)), depth - 1) ?: return null
            // If the inner ad has no creative, this wrapper's events are dropped. In every merged
            // list the inner URLs come before this level's.
            val creative = inner.creative?.let { it.copy(trackingEvents = merge(it.trackingEvents, events)) }
            return inner.copy(
                creative = creative,
                clickTrackers = inner.clickTrackers + clickTrackers,
                impressionTrackers = inner.impressionTrackers + impressions,
                errorTrackers = (inner.errorTrackers ?: emptyList()) + errors
            )
        }
        val inLine = ad.child("InLine") ?: return null
        val linear = inLine.child("Linear")
        val creative = linear?.let {
            // A missing bitrate gives 0. skipoffset is understood only as HH:MM:SS, so a
            // percentage offset or a missing attribute leaves offset null.
            VastCreative(
                mediaFiles = it.all("MediaFile").map { m ->
                    VastMediaFile(m.textContent.trim(), m.getAttribute("type"), m.getAttribute("bitrate").toIntOrNull() ?: 0)
                },
                duration = seconds(it.text("Duration")),
                offset = it.getAttribute("skipoffset").takeIf { o -> o.isNotEmpty() }?.let { o -> seconds(o) },
                trackingEvents = events
            )
        }
        // Searches the whole InLine, so every Companion under any creative is listed.
        val companions = inLine.all("Companion").map {
            val static = it.child("StaticResource")
            VastCompanion(
                type = static?.getAttribute("creativeType"),
                resource = static?.textContent?.trim(),
                iframe = it.text("IFrameResource"),
                html = it.text("HTMLResource"),
                clickThroughUrl = it.text("CompanionClickThrough"),
                clickTrackers = it.texts("CompanionClickTracking"),
                trackingEvents = trackingEvents(it)
            )
        }
        val icons = inLine.all("Icon").map {
            val static = it.child("StaticResource")
            VastIcon(
                resource = static?.textContent?.trim(),
                mimeType = static?.getAttribute("creativeType"),
                clickThroughUrl = it.text("IconClickThrough"),
                clickTrackers = it.texts("IconClickTracking"),
                viewTrackers = it.texts("IconViewTracking")
            )
        }
        val verifications = inLine.all("Verification").map {
            VastVerification(it.getAttribute("vendor"), it.text("JavaScriptResource"), it.text("VerificationParameters"))
        }
        // clickThroughUrl is null only when there is no Linear. A Linear without ClickThrough
        // gives an empty string.
        return VastAd(
            creative = creative,
            clickThroughUrl = linear?.text("ClickThrough"),
            clickTrackers = clickTrackers,
            impressionTrackers = impressions,
            errorTrackers = errors,
            icons = icons,
            companions = companions,
            trackers = verifications
        )
    }

    /** Tracking events of a Linear or Companion by event name ("unmute" is keyed "unMute"). */
    private fun trackingEvents(parent: Element?): Map<String, List<String>> {
        // Keeps only Tracking elements whose grandparent is parent, i.e. those inside a
        // TrackingEvents directly under it, so trackers nested deeper are left out.
        val tracking = parent?.all("Tracking")?.filter { it.parentNode.parentNode == parent } ?: return emptyMap()
        // Trackers with the same event name keep their document order, e.g. two start trackers
        // give start -> [u1, u2].
        return tracking.groupBy({ if (it.getAttribute("event") == "unmute") "unMute" else it.getAttribute("event") }, { it.textContent.trim() })
    }

    /**
     * Takes the union of keys, with a's URLs before b's. For example, a = {start: [u1]} and b =
     * {start: [w1], complete: [w2]} give {start: [u1, w1], complete: [w2]}.
     */
    private fun merge(a: Map<String, List<String>>?, b: Map<String, List<String>>): Map<String, List<String>> =
        ((a ?: emptyMap()).keys + b.keys).associateWith { (a?.get(it) ?: emptyList()) + (b[it] ?: emptyList()) }

    /** "HH:MM:SS(.mmm)" to seconds; a percentage or bad value gives null. */
    private fun seconds(time: String): Double? {
        // For example, "00:01:30.5" gives 0*3600 + 1*60 + 30.5 = 90.5, while "25%" splits into one
        // part and gives null.
        val parts = time.trim().split(":")
        if (parts.size != 3) return null
        return parts[0].toDoubleOrNull()?.let { h ->
            parts[1].toDoubleOrNull()?.let { m -> parts[2].toDoubleOrNull()?.let { s -> h * 3600 + m * 60 + s } }
        }
    }

    /**
     * getElementsByTagName matches descendants at any depth, in document order.
     */
    private fun Element.all(tag: String): List<Element> =
        getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }

    private fun Element.child(tag: String): Element? = all(tag).firstOrNull()

    private fun Element.text(tag: String): String = child(tag)?.textContent?.trim() ?: ""

    /**
     * Blank texts are dropped, so an empty Impression tag adds no URL.
     */
    private fun Element.texts(tag: String): List<String> = all(tag).map { it.textContent.trim() }.filter { it.isNotEmpty() }
}

/** Loads VAST markup, wrappers included, for the rewarded ad. */
object WrapperLoader {
    /**
     * A thrown exception and a null ad both end in the same Failure.
     */
    suspend fun loadVastResult(adm: String): VastResult {
        val ad = runCatching { VastParser(adm, 5).parse() }.getOrNull()
            ?: return VastResult.Failure("No VAST ad")
        // Also true when there is no Linear creative at all. The error URLs are then fired with
        // 401 in place of [ERRORCODE].
        if (ad.creative?.mediaFiles.isNullOrEmpty()) {
            ClickTracker.track(ad.errorTrackers, 401)
            return VastResult.Failure("Media File Absent Error")
        }
        return VastResult.Success(ad)
    }
}
