/*
 * Maps each media file to the priority number set for its MIME type.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast.VastMediaFile

class TrackerPriorityFunction(private val priorities: Map<String, Int>)
    : (VastMediaFile) -> Int {
    /**
     * Unlisted MIME types get Int.MAX_VALUE, ranking after every listed type under an ascending
     * sort.
     */
    override fun invoke(mediaFile: VastMediaFile): Int =
        priorities[mediaFile.mimeType] ?: Int.MAX_VALUE
}
