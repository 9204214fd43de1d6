/*
 * Stand-in for the old consent library's consent form, which no registry here serves: loading
 * it reports it loaded, and showing it shows nothing.
 */
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {

    private ConsentFormListener listener;

    public void load() {
        listener.onConsentFormLoaded();
    }

    public void show() {
    }

    public static class Builder {
        private final ConsentForm form = new ConsentForm();

        public Builder(Context context, URL privacyPolicy) {
        }

        public Builder withListener(ConsentFormListener listener) {
            form.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return form;
        }
    }
}
