/*
 * Stand-in for the Open Measurement SDK (com.iab.omid.library.crackletech), which no registry serves:
 * only the public members the RTB SDK calls; measurement itself is inert.
 */
package com.iab.omid.library.crackletech.adsession;

import com.iab.omid.library.crackletech.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(adSession);
    }

    public void loaded() {
    }

    public void loaded(VastProperties vastProperties) {
    }

    /**
     * Sends nothing here; in the Open Measurement SDK this reports the impression to the ad
     * session.
     */
    public void impressionOccurred() {
    }
}
