package tech.jalvalor.cracklertbsdk.viewability;

/**
 * Called when the viewability of the creative changes.
 */
public interface ViewabilityCallback {
    /**
     * Passes no arguments, so the new viewability must be read elsewhere.
     */
    void onViewabilityChanged();
}
