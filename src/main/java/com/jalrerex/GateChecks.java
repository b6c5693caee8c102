package com.jalrerex;

public class GateChecks {

    /**
     * 0x2b9 is 697, below 1024, so the XOR keeps the sign of AnnouncementHelper.helperSeed (-394):
     * the key is below 0, which every GateChecks-gated wrapper needs.
     */
    public static int getGateKey() {
        return 0x2b9 ^ AnnouncementHelper.helperSeed;
    }
}
