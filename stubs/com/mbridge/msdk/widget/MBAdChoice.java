// Stand-in for com.mbridge.msdk.widget.MBAdChoice of the Mintegral SDK: the ad-choices mark of a campaign.
package com.mbridge.msdk.widget;

import android.content.Context;
import android.widget.ImageView;

import com.mbridge.msdk.out.Campaign;

public final class MBAdChoice extends ImageView {
    private Campaign campaign;

    public MBAdChoice(Context context) {
        super(context);
    }

    /**
     * The campaign is only stored; the SDK's MBAdChoice uses it to show the ad-choices icon.
     */
    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }
}
