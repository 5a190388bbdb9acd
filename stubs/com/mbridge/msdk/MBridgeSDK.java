// Stand-in for com.mbridge.msdk.MBridgeSDK of the Mintegral SDK (not served by any registry): only the members
// the project calls, plus the test hooks below.
package com.mbridge.msdk;

import android.content.Context;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public final class MBridgeSDK {
    static boolean noFill;
    static boolean clickOnShow;

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    /**
     * Ignores its arguments and always succeeds, whereas the Mintegral SDK checks the app id and
     * key and can report a failure.
     */
    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        StandIn.post(() -> {
            if (listener != null) listener.onInitSuccess();
        });
    }

    public void setConsentStatus(Context context, int status) {
    }

    public void setConsentStatus(Context context) {
    }

    public void setDoNotTrackStatus(Context context, boolean status) {
    }

    public void setCoppaStatus(Context context, boolean status) {
    }

    /** Test hook: while true every bid and load answers no fill. */
    public static void setNoFillForTesting(boolean on) {
        noFill = on;
    }

    /** Test hook: while true a full-screen or splash show also reports a click, and banners/natives are clicked once shown. */
    public static void setClickOnShowForTesting(boolean on) {
        clickOnShow = on;
    }
}
