// Stand-in for com.google.ads.mediation.admob.AdMobAdapter of the Google Mobile Ads SDK: only its class
// literal is used, as the key of a request's network extras.
package com.google.ads.mediation.admob;

/**
 * Empty body, unlike the SDK's real adapter class.
 */
public final class AdMobAdapter {
}
