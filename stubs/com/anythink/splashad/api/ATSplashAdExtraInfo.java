// Stand-in for the ad SDK's ATSplashAdExtraInfo (com.anythink; see README): how a splash ad ended.
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
    private final int dismissType;

    public ATSplashAdExtraInfo(int dismissType) {
        this.dismissType = dismissType;
    }

    /** 1: skipped or timed out, as the stand-in's splash always ends. */
    public int getDismissType() {
        return dismissType;
    }
}
