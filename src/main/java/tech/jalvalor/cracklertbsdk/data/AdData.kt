package tech.jalvalor.cracklertbsdk.data

/** A loaded banner: price, creative size (dp), expiry (s) and demand partner. */
data class AdData(val cpm: Double, val width: Int, val height: Int, val expiry: Int, val dpName: String)

/** A loaded interstitial or rewarded ad: price and currency. */
data class AdDataFullScreen(val cpm: Double, val currency: String)

/** The reward granted by a rewarded ad. */
data class CrackleReward(val amount: Int, val label: String)
