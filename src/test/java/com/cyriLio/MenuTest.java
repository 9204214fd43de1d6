/*
 * Tests for the toolbar's search view and menu items, run against the 7 devices of a default scan.
 * The macs helper reduces the shown rows to their first three address bytes in display order, so a
 * single list comparison checks both filtering and sorting. Some tests change a device's
 * "ReadNumber" or the radio file to make devices look lost. The share test registers a fake
 * text/plain SEND target so the share submenu has an app to pick.
 */
package com.cyriLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.widget.SearchView;

import com.cyriLio.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The toolbar's search field and menu items. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Reads only as many rows as filterList holds, and keeps the first 8 characters of each MAC,
     * for example "00:00:F0".
     */
    static List<String> macs(CyriLioActivity activity) {
        List<String> macs = new ArrayList<String>();
        for (int i = 0; i < activity.filterList.size(); i++)
            macs.add(ScanningTest.text(ScanningTest.row(activity, i), R.id.MAC).substring(0, 8));
        return macs;
    }

    static void pin(CyriLioActivity activity, int position) {
        Phone.tapRow(activity, position);
        DeviceDialogTest.tapDialog(activity, R.id.btnPin);
    }

    @Test
    public void searchFiltersByMacNameAndCompany() throws Exception {
        CyriLioActivity activity = DeviceDialogTest.scanned(Phone.launch());
        // Company names must be loaded before a company search can match.
        VendorLookupTest.awaitCompanies(activity);
        MenuItem item = Phone.tapMenu(activity, R.id.app_bar_search);
        SearchView search = (SearchView) item.getActionView();

        // Matching ignores case: "GALAXY" finds the name and "00:1f" finds an upper-case MAC.
        search.setQuery("GALAXY", false);
        assertEquals(Arrays.asList("00:00:F0"), macs(activity));
        search.setQuery("00:1f", false);
        assertEquals(Arrays.asList("00:1F:20"), macs(activity));
        // Submitting the query (true) also takes focus off the search field.
        search.setQuery("raspberry", true);
        assertEquals(Arrays.asList("B8:27:EB"), macs(activity));
        assertFalse(search.hasFocus());
        // An empty query shows all 7 rows again.
        search.setQuery("", false);
        assertEquals(7, macs(activity).size());
    }

    @Test
    public void sortItemsOrderRowsAndTheOrderHoldsThroughUpdates() {
        CyriLioActivity activity = DeviceDialogTest.scanned(Phone.launch());
        List<String> strongestFirst = Arrays.asList("00:03:93", "00:00:F0", "3C:5A:B4", "04:52:C7", "00:1F:20", "B8:27:EB", "02:11:22");
        Phone.tapMenu(activity, R.id.app_bar_sort);
        assertEquals(strongestFirst, macs(activity));
        // The sort order is kept when a cycle updates the rows.
        ScanningTest.cycle();
        assertEquals(strongestFirst, macs(activity));

        Phone.tapMenu(activity, R.id.app_bar_sort_desc);
        List<String> weakestFirst = new ArrayList<String>(strongestFirst);
        // Descending order is the exact reverse of the strongest-first order.
        java.util.Collections.reverse(weakestFirst);
        assertEquals(weakestFirst, macs(activity));

        Phone.tapMenu(activity, R.id.app_bar_sort_name);
        assertEquals(Arrays.asList("00:00:F0", "00:1F:20", "00:03:93", "B8:27:EB", "3C:5A:B4", "02:11:22", "04:52:C7"), macs(activity));
        ScanningTest.cycle();
        assertEquals("Galaxy S24", ScanningTest.text(ScanningTest.row(activity, 0), R.id.NAME));
        // compareTo returns 0 against a new Device that has no signal.
        assertEquals("a device without a signal compares as equal", 0, activity.list.get(0).compareTo(new Device()));
    }

    @Test
    public void removeNoSignalDropsUnpinnedDevicesAtZeroOnly() throws Exception {
        CyriLioActivity activity = DeviceDialogTest.scanned(Phone.launch());
        pin(activity, 1);
        ScanningTest.radioFinds("04:52:C7:11:22:33,QC Headphones,0x418,-70");
        try {
            ScanningTest.nextFileCycle();
            long lost = new Date().getTime() - 31000;
            // "ReadNumber" holds a last-seen time in milliseconds. Setting it 31000 ms in the past
            // makes rows 0 and 1 count as lost on the next cycle.
            activity.list.get(0).put("ReadNumber", Long.toString(lost));
            activity.list.get(1).put("ReadNumber", Long.toString(lost));
            ScanningTest.cycle();
        } finally {
            // This class has no @After, so the property is cleared here even if a step above
            // throws.
            System.clearProperty("radio.devices");
        }
        assertEquals("---", ScanningTest.text(ScanningTest.row(activity, 0), R.id.SIGNAL));
        assertEquals("---", ScanningTest.text(ScanningTest.row(activity, 1), R.id.SIGNAL));
        Phone.tapMenu(activity, R.id.remove_zero);
        // Only the unpinned device at zero is removed, so 7 rows become 6. The pinned device and
        // the device still in the file stay first.
        assertEquals(6, activity.list.size());
        assertEquals(Arrays.asList("00:00:F0", "04:52:C7"), macs(activity).subList(0, 2));
    }

    @Test
    public void onlyPinnedShowsPinnedRowsUntilUnchecked() {
        CyriLioActivity activity = DeviceDialogTest.scanned(Phone.launch());
        // Pins the device at row 2, which is 04:52:C7.
        pin(activity, 2);
        assertTrue(Phone.tapMenu(activity, R.id.app_bar_only_pinned).isChecked());
        assertEquals(Arrays.asList("04:52:C7"), macs(activity));
        ScanningTest.cycle();
        // The filter still holds after a cycle.
        assertEquals(Arrays.asList("04:52:C7"), macs(activity));
        assertFalse(Phone.tapMenu(activity, R.id.app_bar_only_pinned).isChecked());
        assertEquals(7, macs(activity).size());
    }

    @Test
    public void gpsShowsTheDisclosureAgainAndUsesTheGpsProviderWithFineLocation() {
        // A full first launch uses up the one-time disclosure, so the second launch shows none.
        Phone.acceptAll(Phone.launch().get());
        ActivityController<CyriLioActivity> controller = Phone.launch();
        CyriLioActivity activity = controller.get();
        assertNull("the disclosure is shown once at start", Phone.dialog());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // Checking GPS shows the disclosure again, and accepting it registers one GPS location
        // request.
        assertTrue(Phone.tapMenu(activity, R.id.app_bar_gps).isChecked());
        assertNotNull("the disclosure again", Phone.dialog());
        Phone.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        int network = shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size();
        // Coarse location is granted so that turning GPS off can register a network request in its
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(Phone.tapMenu(activity, R.id.app_bar_gps).isChecked());
        assertNull("no disclosure when turned off", Phone.dialog());
        assertEquals(network + 1, shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        assertTrue("the GPS listener is removed", shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Destroying the activity removes that network request, so the count returns to its
        // earlier value.
        controller.pause().stop().destroy();
        assertEquals(network, shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void shareSendsTheShownRowsAsATable() throws Exception {
        // A fake activity that accepts text/plain SEND gives the share submenu an app to pick.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Share");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, send);

        CyriLioActivity activity = DeviceDialogTest.scanned(Phone.launch());
        VendorLookupTest.awaitCompanies(activity);
        ((SearchView) Phone.tapMenu(activity, R.id.app_bar_search).getActionView()).setQuery("s", false);
        assertEquals(5, activity.filterList.size());

        SubMenu apps = Phone.tapMenu(activity, R.id.app_bar_share).getSubMenu();
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        // Started intents are skipped until the first ACTION_SEND.
        while (!Intent.ACTION_SEND.equals(shared.getAction()))
            shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(notes, shared.getComponent());
        assertEquals("text/plain", shared.getType());
        assertEquals("Bluetooth devices found by CyriLio", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        String[] lines = shared.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        // split drops the empty string after the final newline, leaving the header and 5 rows.
        assertEquals("a header and the 5 rows shown", 6, lines.length);
        assertEquals(Arrays.asList("Name", "Alias", "MAC", "Company", "Signal", "City", "Coordinates"), cells(lines[0]));
        // The Signal column holds the progress value (61), not dBm. City and coordinates are empty
        // because there is no fix.
        assertEquals(Arrays.asList("Galaxy S24", "Galaxy S24", "00:00:F0:4D:5E:6F", "Samsung Electronics Co.,Ltd", "61", "", ""), cells(lines[1]));
        for (String line : lines)
            assertEquals("columns padded to their widest cell", lines[0].length(), line.length());
    }

    /**
     * The -1 limit keeps empty trailing cells, and trim removes both the padding and the spaces
     * around each "|".
     */
    static List<String> cells(String line) {
        List<String> cells = new ArrayList<String>();
        for (String cell : line.split("\\|", -1))
            cells.add(cell.trim());
        return cells;
    }
}
