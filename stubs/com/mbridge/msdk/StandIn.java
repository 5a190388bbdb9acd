// Part of the stand-in for the Mintegral SDK (no counterpart in the real SDK): how the stand-in answers
// bids and loads (on the main looper) and which bid tokens it has issued.
package com.mbridge.msdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandIn {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private StandIn() {
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean noFill() {
        return MBridgeSDK.noFill;
    }

    public static boolean clickOnShow() {
        return MBridgeSDK.clickOnShow;
    }

    /** A bid token for this unit, carrying the price bid. */
    public static String issueToken(String unitId, String price) {
        String token = UUID.randomUUID() + "|" + price;
        TOKENS.put(token, unitId);
        return token;
    }

    /** Why a load (token null: waterfall) gets no ad, or null when it fills. */
    public static String noFillReason(String unitId, String token) {
        if (MBridgeSDK.noFill) return "no fill";
        if (token != null && !unitId.equals(TOKENS.get(token))) return "token is invalid";
        return null;
    }
}
