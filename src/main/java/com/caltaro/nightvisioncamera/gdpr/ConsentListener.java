/*
 * Receives the consent answer picked in the consent dialog.
 */
package com.caltaro.nightvisioncamera.gdpr;

public interface ConsentListener {
    void onConsentChosen(int consent);
}
