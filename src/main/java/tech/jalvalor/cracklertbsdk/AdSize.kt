/*
 * Defines fixed banner sizes plus a custom one, and maps a numeric bid format to its header text.
 */
package tech.jalvalor.cracklertbsdk

/** Banner sizes in dp. */
sealed class AdSize(val width: Int, val height: Int) {
    object BANNER : AdSize(320, 50)
    object LARGE : AdSize(320, 100)
    object RECTANGLE : AdSize(300, 250)
    object LEADERBOARD : AdSize(728, 90)
    class CUSTOM(width: Int, height: Int) : AdSize(width, height)
}

/** The Ad-Format-Type header of a bid request: 1 banner, 2 interstitial, 3 rewarded, 4 native. */
internal fun adFormatType(format: Int): String = when (format) {
    // Any code outside 1 to 4 yields "unknown".
    1 -> "banner"
    2 -> "interstitial"
    3 -> "rewarded"
    4 -> "native"
    else -> "unknown"
}
