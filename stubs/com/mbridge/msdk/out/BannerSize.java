// Stand-in for com.mbridge.msdk.out.BannerSize of the Mintegral SDK.
package com.mbridge.msdk.out;

public final class BannerSize {
    private final int type;
    private final int width;
    private final int height;

    public BannerSize(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
