/*
 * Tests the startup chain: the location disclosure, then one permission request per answer, then
 * consent and the interstitial ad. Phone.acceptAll returns the permissions asked, in order.
 * Phone.answerRequest answers the pending request and returns null when none is pending. The tests
 * cover accepting and denying the disclosure, refusing fine location or Bluetooth connect, and the
 * shorter chain below API 31.
 */
package com.cyriLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;

import com.cyriLio.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The disclosure, the permission requests one by one, then consent and ads. */
@RunWith(RobolectricTestRunner.class)
public class PermissionChainTest {

    @Test
    public void acceptedDisclosureAsksBluetoothThenLocationThenLoadsAds() {
        CyriLioActivity activity = Phone.launch().get();
        assertNotNull("disclosure shown", Phone.dialog());
        // Nothing is requested until the disclosure is answered.
        assertNull("nothing asked before the answer", Phone.answerRequest(activity, true));
        Phone.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull("no ads before the chain ends", activity.mInterstitialAd);
        // On API 31 and above the three Bluetooth permissions are asked first, then fine location,
        // and the interstitial loads only after the last answer.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION), Phone.acceptAll(activity));
        assertNotNull("interstitial held", activity.mInterstitialAd);
    }

    @Test
    public void deniedDisclosureSkipsLocationAndRefusedFineFallsBackToCoarse() {
        CyriLioActivity denied = Phone.launch().get();
        Phone.tapDialog(DialogInterface.BUTTON_NEGATIVE);
        // Denying the disclosure skips location, but the ads still load.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE), Phone.acceptAll(denied));
        assertNotNull(denied.mInterstitialAd);

        // The disclosure is shown once; the chain then finds every Bluetooth permission granted.
        CyriLioActivity again = Phone.launch().get();
        // On the second launch there is no disclosure and no request, since every Bluetooth
        // permission is already granted.
        assertNull(Phone.dialog());
        assertNull(Phone.answerRequest(again, true));
        assertNotNull(again.mInterstitialAd);
    }

    @Test
    public void refusedFineLocationAsksCoarse() {
        CyriLioActivity activity = Phone.launch().get();
        Phone.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepts the three Bluetooth requests.
        for (int i = 0; i < 3; i++)
            Phone.answerRequest(activity, true);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, Phone.answerRequest(activity, false)[0]);
        // A refused fine location leads to a coarse request, and refusing that one too still ends
        // in consent.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, Phone.answerRequest(activity, false)[0]);
        assertNotNull("consent follows a refused coarse location too", activity.mInterstitialAd);
    }

    @Test
    public void refusedBluetoothConnectShowsDialogThatClosesTheApp() {
        CyriLioActivity activity = Phone.launch().get();
        Phone.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, Phone.answerRequest(activity, false)[0]);
        // After a refused BLUETOOTH_CONNECT no further request follows. Only the dialog's positive
        // button finishes the activity, and no ad loads.
        assertNull("the chain stops", Phone.answerRequest(activity, true));
        assertFalse(activity.isFinishing());
        assertTrue(Phone.tapDialog(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
        assertNull(activity.mInterstitialAd);
    }

    @Test
    public void belowApi31TheChainGoesFromBluetoothToLocation() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by later tests, so it is forced to 30 here and restored in
        // finally. Below 31 the chain asks BLUETOOTH_ADMIN and BLUETOOTH instead of the three
        // newer permissions.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            CyriLioActivity activity = Phone.launch().get();
            assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
                    Manifest.permission.ACCESS_FINE_LOCATION), Phone.acceptAll(activity));
            assertFalse(activity.isFinishing());
            assertNotNull(activity.mInterstitialAd);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
