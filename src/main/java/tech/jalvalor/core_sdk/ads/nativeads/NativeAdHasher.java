/*
 * Folds a string's hashCode into a running hash as (hash + seed) * multiplier; a null string
 * throws.
 */
package tech.jalvalor.core_sdk.ads.nativeads;

public final class NativeAdHasher {
    public static int combineStringHash(String str, int seed, int multiplier) {
        return (str.hashCode() + seed) * multiplier;
    }
}
