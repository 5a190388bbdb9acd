package tech.jalvalor.cracklertbsdk.core.domain.native_;

/**
 * Marker interface for native ad callbacks.
 */
public interface NativeAdCallback {
}
