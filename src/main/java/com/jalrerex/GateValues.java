package com.jalrerex;

public class GateValues {

    public static int gateSeed = -592;

    /**
     * 0xfffffe3b is -453. Both it and gateSeed are negative, so the XOR clears the sign bit and the
     * key is above 0, which the GateValues-gated wrappers in AnnouncementHelper need. gateSeed
     * itself stays below 0, so AnnouncementHelper.getGateKey() is below 0 too.
     */
    public static int getGateKey() {
        return 0xfffffe3b ^ gateSeed;
    }
}
