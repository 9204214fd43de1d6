/*
 * Stand-in for the old consent library's ConsentStatus, which no registry here serves.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED, NON_PERSONALIZED
}
