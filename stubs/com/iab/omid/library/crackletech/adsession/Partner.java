/*
 * Stand-in for the Open Measurement SDK (com.iab.omid.library.crackletech), which no registry serves:
 * only the public members the RTB SDK calls; measurement itself is inert.
 */
package com.iab.omid.library.crackletech.adsession;

public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * A null or empty name and version are accepted here, whereas the OM SDK rejects them.
     */
    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }
}
