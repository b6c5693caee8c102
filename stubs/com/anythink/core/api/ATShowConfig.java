// Stand-in for the ad SDK's ATShowConfig (com.anythink; see README): which cached ad to show.
package com.anythink.core.api;

public class ATShowConfig {
    private final ATAdInfo adInfo;

    private ATShowConfig(ATAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public ATAdInfo getAdInfo() {
        return adInfo;
    }

    public static class Builder {
        private ATAdInfo adInfo;

        public Builder adInfo(ATAdInfo value) {
            adInfo = value;
            return this;
        }

        public ATShowConfig build() {
            return new ATShowConfig(adInfo);
        }
    }
}
