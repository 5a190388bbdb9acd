/*
 * Folds an int into a running hash as (hash + seed) * multiplier, wrapping on int overflow.
 */
package tech.jalvalor.core_sdk;

public final class HashCombiner {
    public static int combineHash(int hash, int seed, int multiplier) {
        return (Integer.hashCode(hash) + seed) * multiplier;
    }
}
