/*
 * Handles a click on its view by passing the enclosing listener's this$0 and the
 * "video_play_click" event name to MBridgeVideoView.trackEvent.
 */
package com.mbridge.msdk.video.module;

import android.view.View;

import com.mbridge.msdk.widget.BaseClickListener;

final class VideoPlayClickListener extends BaseClickListener
{
    /**
     * Set once by the constructor, so every click reports against the same enclosing listener.
     */
    final MBridgeVideoView$12 outer;
    
    VideoPlayClickListener(MBridgeVideoView$12 this$1)
    {
        super();
        outer = this$1;
    }

    @Override
    protected final void onViewClick(View view)
    {
        MBridgeVideoView.trackEvent(outer.this$0, "video_play_click");
    }
}
