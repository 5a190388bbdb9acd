// Stand-in for com.mbridge.msdk.out.Campaign of the Mintegral SDK: a native ad's assets. The stand-in's
// campaign is built from the request (unit id as app name, placement id as description) with drawables
// and empty URLs, so nothing is fetched.
package com.mbridge.msdk.out;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public final class Campaign {
    private final String appName;
    private final String appDesc;

    Campaign(String placementId, String unitId) {
        appName = unitId;
        appDesc = placementId;
    }

    public int getVideoLength() {
        return 0;
    }

    public String getImageUrl() {
        return "";
    }

    public Drawable getBigDrawable() {
        return new ColorDrawable(Color.rgb(appName.hashCode() & 0xff, 96, 160));
    }

    public String getIconUrl() {
        return "";
    }

    public Drawable getIconDrawable() {
        return new ColorDrawable(Color.rgb(96, appName.hashCode() & 0xff, 160));
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    /**
     * Fixed text here, whereas a Mintegral campaign carries its own call to action.
     */
    public String getAdCall() {
        return "Install";
    }

    public double getRating() {
        return 0.0;
    }
}
