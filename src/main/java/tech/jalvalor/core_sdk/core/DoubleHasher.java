/*
 * Folds Double.hashCode of a value into a running hash as (hash + seed) * multiplier.
 */
package tech.jalvalor.core_sdk.core;

public final class DoubleHasher {
    public static int combineDoubleHash(double value, int seed, int multiplier) {
        return (Double.hashCode(value) + seed) * multiplier;
    }
}
