/*
 * Stand-in for the Open Measurement SDK (com.iab.omid.library.crackletech), which no registry serves:
 * only the public members the RTB SDK calls; measurement itself is inert.
 */
package com.iab.omid.library.crackletech.adsession;

import android.view.View;

public final class AdSession {
    private View adView;
    private boolean started;
    private boolean finished;

    private AdSession() {
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("AdSessionConfiguration and AdSessionContext are required");
        }
        return new AdSession();
    }

    public void registerAdView(View adView) {
        this.adView = adView;
    }

    /**
     * Only sets a flag here, whereas the Open Measurement SDK's start begins measuring the
     * registered ad view.
     */
    public void start() {
        started = true;
    }

    public void finish() {
        finished = true;
        adView = null;
    }
}
