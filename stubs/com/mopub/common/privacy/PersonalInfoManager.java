// Stand-in for the MoPub ad SDK, which no registry serves: only what GDPRCheckActivity calls.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean consentGranted;

    /**
     * Null: the stand-in cannot tell whether GDPR applies, so the app's own country guess stands.
     */
    public Boolean gdprApplies() {
        return null;
    }

    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }
}
