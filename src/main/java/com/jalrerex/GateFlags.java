package com.jalrerex;

public class GateFlags {

    public static int gateSeed = -733;

    /**
     * 0x13c is 316, below 1024, so the XOR keeps the sign of StringDecodeUtils.decodeSeed (-861):
     * the key is below 0, which every GateFlags-gated wrapper needs.
     */
    public static int getGateKey() {
        return 0x13c ^ StringDecodeUtils.decodeSeed;
    }
}
