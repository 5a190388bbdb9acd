package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast.VastMediaFile

/**
 * Maps a media file to a rank. Lower ranks sort first.
 */
typealias RankLookup = (VastMediaFile) -> Int

// Media files whose type has no rank sort last.
internal fun rankLookup(ranks: Map<String, Int>): RankLookup = { ranks[it.type] ?: Int.MAX_VALUE }
