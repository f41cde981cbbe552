/*
 * Maps a stored consent code to a readable label for logging; any code outside -1 to 2 gives
 * "unknown" with the number, so 5 gives "unknown (5)".
 */
package com.caltaro.nightvisioncamera.gdpr;

/**
 * Names a saved consent answer for the log: -1 none, 0 agree, 1 disagree, 2 not required.
 */
public class ConsentAnswerFormatter {
    public static String format(int consentAnswer) {
        switch (consentAnswer) {
            case -1:
                return "none";
            case 0:
                return "agree";
            case 1:
                return "disagree";
            case 2:
                return "not required";
            default:
                return "unknown (" + consentAnswer + ")";
        }
    }
}
