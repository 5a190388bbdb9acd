// Stand-in for com.mbridge.msdk.nativex.view.MBMediaView of the Mintegral SDK: shows the campaign's big image.
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mbridge.msdk.out.Campaign;

public final class MBMediaView extends RelativeLayout {
    public MBMediaView(Context context) {
        super(context);
    }

    /**
     * Shows only a still image, whereas the Mintegral view can also play the campaign's video.
     */
    public void setNativeAd(Campaign campaign) {
        removeAllViews();
        ImageView image = new ImageView(getContext());
        image.setImageDrawable(campaign.getBigDrawable());
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
