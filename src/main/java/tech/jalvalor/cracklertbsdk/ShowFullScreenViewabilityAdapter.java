/*
 * Reads the static ShowFullScreenStatic.listener at each callback, so whichever listener is set at
 * that moment gets the event; with none set, the event is dropped.
 */
package tech.jalvalor.cracklertbsdk;

import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCallback;

/**
 * Forwards viewability events to the full-screen ad listener.
 */
public final class ShowFullScreenViewabilityAdapter implements ViewabilityCallback {
    @Override
    public void onViewabilityChanged() {
        if (ShowFullScreenStatic.listener != null) {
            ShowFullScreenStatic.listener.onAdViewabilityGenerated();
        }
    }
}
