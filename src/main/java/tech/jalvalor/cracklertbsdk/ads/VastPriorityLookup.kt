/*
 * Gives each VAST media file the priority mapped to its type, or Int.MAX_VALUE when the type is
 * unmapped, so unmapped types sort after mapped ones in an ascending sort.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast.VastMediaFile

internal class VastPriorityLookup(private val priorities: Map<String, Int>) : (VastMediaFile) -> Int {
    override fun invoke(file: VastMediaFile): Int =
        priorities[file.type] ?: Int.MAX_VALUE
}
