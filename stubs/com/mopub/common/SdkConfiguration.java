// Stand-in for the MoPub ad SDK, which no registry serves: only what GDPRCheckActivity calls.
// The stand-in serves no ads, so it keeps none of the settings.
package com.mopub.common;

public class SdkConfiguration {
    public static class Builder {
        /**
         * The ad unit id is ignored in this stub, while the MoPub builder keeps it in the
         * configuration it builds.
         */
        public Builder(String adUnitId) {
        }

        public Builder withLegitimateInterestAllowed(boolean allowed) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
