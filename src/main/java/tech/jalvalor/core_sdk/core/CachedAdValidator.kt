/*
 * Expiry is strict: expiresAt equal to now already counts as expired.
 */
package tech.jalvalor.core_sdk.core

/** A cached ad, or null when it has expired. */
object CachedAdValidator {
    fun validate(cached: CachedAd?): CachedAd? =
        cached?.takeIf { it.expiresAt > System.currentTimeMillis() }
}
