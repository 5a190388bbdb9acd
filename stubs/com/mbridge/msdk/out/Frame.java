// Stand-in for com.mbridge.msdk.out.Frame of the Mintegral SDK (a type in a listener signature only).
package com.mbridge.msdk.out;

public final class Frame {
    private Frame() {
    }
}
