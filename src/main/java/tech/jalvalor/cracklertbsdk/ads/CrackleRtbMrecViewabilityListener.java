/*
 * Relays each viewability change to the listener of the CrackleRtbMrecVideo given at construction,
 * reading it at callback time; a null listener means the change is ignored.
 */
package tech.jalvalor.cracklertbsdk.ads;

import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCallback;

/**
 * Viewability listener for MREC video banners.
 */
public final class CrackleRtbMrecViewabilityListener implements ViewabilityCallback {

    public final CrackleRtbMrecVideo video;

    public CrackleRtbMrecViewabilityListener(CrackleRtbMrecVideo video) {
        this.video = video;
    }

    @Override
    public void onViewabilityChanged() {
        if (video.listener != null) {
            video.listener.onAdViewabilityGenerated();
        }
    }
}
