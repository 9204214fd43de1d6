/*
 * Robolectric tests that reach the device dialog the way a user would. Each test launches the
 * activity, grants the permission chain, turns Scan on and waits one discovery cycle (see
 * scanned). It then taps a list row and checks the dialog's fields and the effect of its buttons
 * on the rows. The radio's devices come from the file named by the "radio.devices" property. Each
 * test clears that property afterwards, and the static helpers are also used by MenuTest.
 */
package com.cyriLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.cyriLio.phone.Phone;
import com.cyriLio.widget.TextProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The device dialog, opened by a row tap, and what its buttons do. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDialogTest {

    @After
    public void defaultRadio() {
        // Without this, a file chosen by radioFinds in one test would still feed the radio in the
        // next test.
        System.clearProperty("radio.devices");
    }

    /** The app with the permissions granted and one discovery cycle done. */
    static CyriLioActivity scanned(ActivityController<CyriLioActivity> controller) {
        // The order matters: permissions are answered before Scan is tapped, and one DISCOVERY_MS
        // wait lets the first cycle's devices appear as rows.
        CyriLioActivity activity = controller.get();
        Phone.acceptAll(activity);
        Phone.tapScan(activity);
        ScanningTest.cycle();
        return activity;
    }

    static View dialogView(CyriLioActivity activity, int id) {
        // Searches the activity's deviceDlg rather than the main layout, so call it only after a
        // row tap has opened the dialog.
        return activity.deviceDlg.findViewById(id);
    }

    static String dialogText(CyriLioActivity activity, int id) {
        return ((TextView) dialogView(activity, id)).getText().toString();
    }

    static void tapDialog(CyriLioActivity activity, int id) {
        dialogView(activity, id).performClick();
        // Idling after the click runs the work the click posted before the caller asserts
        // anything.
        Phone.idle();
    }

    static boolean pinShown(CyriLioActivity activity, int position) {
        // Builds a fresh row view from the adapter, so the PIN marker reflects the current data.
        return ScanningTest.row(activity, position).findViewById(R.id.PIN).getVisibility() == View.VISIBLE;
    }

    @Test
    public void rowTapOpensDialogWithDetailsUpdatedLiveAndBackClosesIt() throws Exception {
        CyriLioActivity activity = scanned(Phone.launch());
        // The interstitial is already loaded before the row tap that may use it.
        assertNotNull("an interstitial is held for the tap", activity.mInterstitialAd);
        Phone.tapRow(activity, 1);
        assertTrue(activity.deviceDlg.isShowing());
        assertEquals("00:00:F0:4D:5E:6F", dialogText(activity, R.id.MAC));
        assertEquals("Galaxy S24", dialogText(activity, R.id.NAME));
        assertEquals("Galaxy S24", dialogText(activity, R.id.REALNAME));
        // REALNAME holds the same name but stays hidden while the device has not been renamed.
        assertEquals(View.GONE, dialogView(activity, R.id.REALNAME).getVisibility());
        assertEquals("-62 dBm", dialogText(activity, R.id.SIGNAL));
        // 61 comes from (81 - 62) * 100 / 31 = 1900 / 31, truncated by integer division.
        assertEquals(61, ((TextProgressBar) dialogView(activity, R.id.progress)).getProgress());

        ScanningTest.radioFinds("00:00:F0:4D:5E:6F,Galaxy S24,0x20C,-50");
        // The new file is read only when a discovery starts, so two cycles pass before the
        // stronger signal arrives. The still-open dialog then shows 100, because (81 - 50) * 100 /
        // 31 = 100.
        ScanningTest.nextFileCycle();
        assertEquals(100, ((TextProgressBar) dialogView(activity, R.id.progress)).getProgress());

        tapDialog(activity, R.id.btnBack);
        assertFalse(activity.deviceDlg.isShowing());
    }

    @Test
    public void hiddenDeviceLeavesTheListUntilScanningStops() {
        CyriLioActivity activity = scanned(Phone.launch());
        Phone.tapRow(activity, 1);
        tapDialog(activity, R.id.btnHide);
        assertFalse(activity.deviceDlg.isShowing());
        // Hiding removes one of the 7 rows.
        assertEquals(6, activity.filterList.size());
        ScanningTest.cycle();
        assertEquals("still hidden while scanning", 6, activity.filterList.size());
        // The next device moves up into position 1.
        assertEquals("04:52:C7:11:22:33", ScanningTest.text(ScanningTest.row(activity, 1), R.id.MAC));

        // Turning Scan off and on again clears the hidden set, so all 7 rows return and the hidden
        // device is back at position 1.
        Phone.tapScan(activity);
        Phone.tapScan(activity);
        assertEquals(7, activity.filterList.size());
        assertEquals("00:00:F0:4D:5E:6F", ScanningTest.text(ScanningTest.row(activity, 1), R.id.MAC));
    }

    @Test
    public void pinShowsThePinAndRemovesHideAndUnpinUndoesIt() {
        CyriLioActivity activity = scanned(Phone.launch());
        assertFalse(pinShown(activity, 1));
        Phone.tapRow(activity, 1);
        assertEquals("Pin", dialogText(activity, R.id.btnPin));
        tapDialog(activity, R.id.btnPin);
        assertTrue(pinShown(activity, 1));

        Phone.tapRow(activity, 1);
        // A pinned device's dialog offers no Hide, and its pin button reads Unpin.
        assertEquals(View.GONE, dialogView(activity, R.id.btnHide).getVisibility());
        assertEquals("Unpin", dialogText(activity, R.id.btnPin));
        tapDialog(activity, R.id.btnPin);
        assertFalse(pinShown(activity, 1));
        Phone.tapRow(activity, 1);
        // Unpinning brings Hide back.
        assertEquals(View.VISIBLE, dialogView(activity, R.id.btnHide).getVisibility());
    }

    @Test
    public void renameShowsTheNewNameAndTheRealNameAndPinsButEmptyChangesNothing() {
        CyriLioActivity activity = scanned(Phone.launch());
        Phone.tapRow(activity, 1);
        tapDialog(activity, R.id.btnRename);
        // An empty name leaves the row's name unchanged and does not pin it.
        Phone.typeInDialog("");
        assertEquals("Galaxy S24", ScanningTest.text(ScanningTest.row(activity, 1), R.id.NAME));
        assertFalse(pinShown(activity, 1));

        Phone.tapRow(activity, 1);
        tapDialog(activity, R.id.btnRename);
        Phone.typeInDialog("Anna's phone");
        assertEquals("Anna's phone", ScanningTest.text(ScanningTest.row(activity, 1), R.id.NAME));
        // A non-empty rename also pins the device.
        assertTrue(pinShown(activity, 1));

        Phone.tapRow(activity, 1);
        assertEquals("Anna's phone", dialogText(activity, R.id.NAME));
        assertEquals("Galaxy S24", dialogText(activity, R.id.REALNAME));
        assertEquals(View.VISIBLE, dialogView(activity, R.id.REALNAME).getVisibility());
        // After a rename the dialog shows the alias in NAME and the scanned name in REALNAME, and
        // both REALNAME and its label become visible.
        assertEquals(View.VISIBLE, dialogView(activity, R.id.ITEMREALNAME).getVisibility());
    }

    @Test
    public void devicesSeenAfterAFixGetCoordinatesAndCityAndLocationOpensTheMap() {
        CyriLioActivity activity = scanned(Phone.launch());
        Phone.tapRow(activity, 1);
        assertEquals("no fix yet", View.GONE, dialogView(activity, R.id.btnLocation).getVisibility());
        tapDialog(activity, R.id.btnBack);

        // The fix applies only to devices seen after it, so one cycle passes before the city and
        // the "lat,lon" coordinates are checked.
        Phone.fix(LocationManager.NETWORK_PROVIDER, 40.4168, -3.7038, "Madrid");
        ScanningTest.cycle();
        assertEquals("Madrid", activity.list.get(1).getCity());
        assertEquals("40.4168,-3.7038", activity.list.get(1).getCoords());
        Phone.tapRow(activity, 1);
        assertEquals(View.VISIBLE, dialogView(activity, R.id.btnLocation).getVisibility());
        tapDialog(activity, R.id.btnLocation);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started first, so started intents are skipped until the
        // first ACTION_VIEW.
        while (!Intent.ACTION_VIEW.equals(started.getAction()))
            started = shadowOf(activity).getNextStartedActivity();
        // The map search query is the device's coordinates string.
        assertEquals("https://www.google.com/maps/search/?api=1&query=40.4168,-3.7038", started.getDataString());
    }

    @Test
    public void pinnedDevicesAreSavedAndBackInTheNextLaunch() {
        ActivityController<CyriLioActivity> first = Phone.launch();
        CyriLioActivity activity = scanned(first);
        Phone.tapRow(activity, 1);
        tapDialog(activity, R.id.btnPin);
        // The first activity is paused, stopped and destroyed before the second launch, so the pin
        // must outlive that activity.
        first.pause().stop().destroy();

        CyriLioActivity next = Phone.launch().get();
        Phone.acceptAll(next);
        // Before any scan, the list holds only the saved pinned device.
        assertEquals(1, next.list.size());
        Phone.tapScan(next);
        assertEquals("00:00:F0:4D:5E:6F", ScanningTest.text(ScanningTest.row(next, 0), R.id.MAC));
        assertTrue(pinShown(next, 0));
        ScanningTest.cycle();
        // After one cycle the other 6 devices join it, and the pinned row takes its live signal.
        assertEquals(7, next.filterList.size());
        assertEquals("-62 dBm", ScanningTest.text(ScanningTest.row(next, 0), R.id.SIGNAL));
    }
}
