package tech.jalvalor.cracklertbsdk.vast;

import kotlin.Pair;

import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCallback;

/**
 * Forwards viewability events of a full-screen video to its listener
 * and records them with a timestamp in the video's event list.
 */
public final class ShowFullScreenVideoViewabilityAdapter implements ViewabilityCallback {

    public final ShowFullScreenVideo video;

    public ShowFullScreenVideoViewabilityAdapter(ShowFullScreenVideo video) {
        this.video = video;
    }

    @Override
    public void onViewabilityChanged() {
        // The listener is static and shared by all full-screen videos, while the event below is
        // recorded on this video.
        if (ShowFullScreenVideo.listener != null) {
            ShowFullScreenVideo.listener.onAdViewabilityGenerated();
        }
        // Recorded even when no listener is set, stamped with wall-clock milliseconds at the
        // moment viewability fired.
        final Pair<Long, String> value = new Pair<>(System.currentTimeMillis(), "viewability");
        video.events.add(value);
    }
}
