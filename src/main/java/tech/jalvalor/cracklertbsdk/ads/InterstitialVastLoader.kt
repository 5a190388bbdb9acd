/*
 * Parses the interstitial's stored markup as VAST, passing 5 as the second argument.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.vast.VastParser

internal class InterstitialVastLoader(
	private val interstitialAd: CrackleRtbInterstitialAd,
) {
	suspend fun load() = VastParser(interstitialAd.adm, 5).parse()
}
