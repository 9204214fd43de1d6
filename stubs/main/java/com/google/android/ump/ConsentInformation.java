/*
 * Stand-in for the consent platform's ConsentInformation, which no registry here serves: the
 * consent update always succeeds, and ads may be requested once it has.
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    private boolean updated = false;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        updated = true;
        success.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return updated;
    }
}
