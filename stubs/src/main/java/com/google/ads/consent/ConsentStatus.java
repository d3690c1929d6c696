/*
 * Stand-in for the Google consent SDK, which no registry here serves: it reaches no server. It
 * keeps the status of the user's last choice on the device (UNKNOWN before any), cannot learn
 * where the user is (so the location counts as unknown), and its form is a plain dialog.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
