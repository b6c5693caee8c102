// Stand-in for the ad SDK's ATAdCreateConfig (com.anythink; see README).
package com.anythink.core.api;

public class ATAdCreateConfig {
    private final boolean multiton;

    private ATAdCreateConfig(boolean multiton) {
        this.multiton = multiton;
    }

    public boolean isMultiton() {
        return multiton;
    }

    public static class Builder {
        private boolean multiton;

        public Builder setMultiton(boolean value) {
            multiton = value;
            return this;
        }

        public ATAdCreateConfig build() {
            return new ATAdCreateConfig(multiton);
        }
    }
}
