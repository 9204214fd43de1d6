/*
 * Tests scanning: found devices become list rows, rows update in place when seen again, and a
 * device not seen for over 30 s shows no signal. Scanning stops with the Scan toggle. Time moves
 * in DISCOVERY_MS steps through cycle. radioFinds points the radio at a CSV file of address, name,
 * hex value and dBm lines, and @After clears that property. The static helpers are also used by
 * the other test classes.
 */
package com.cyriLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyriLio.phone.Phone;
import com.cyriLio.phone.Radio;
import com.cyriLio.widget.TextProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

/** Scanning fills and updates the rows, cycle after cycle, until Scan is turned off. */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    static void radioFinds(String... lines) throws Exception {
        // The temp file is deleted when the JVM exits, and only its path is passed on, through the
        // "radio.devices" property.
        File file = File.createTempFile("radio", ".csv");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", lines).getBytes());
        System.setProperty("radio.devices", file.getPath());
    }

    @After
    public void defaultRadio() {
        System.clearProperty("radio.devices");
    }

    static View row(CyriLioActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lst_progress);
        // Asks the adapter for a new view, so the row reflects the current data rather than a view
        // already on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void cycle() {
        Phone.wait(Duration.ofMillis(Radio.DISCOVERY_MS));
    }

    /** The radio reads its file as a discovery starts: the cycle under way ends first. */
    static void nextFileCycle() {
        cycle();
        cycle();
    }

    @Test
    public void foundDevicesBecomeRowsThatUpdateAndDropToZeroWhenLost() throws Exception {
        CyriLioActivity activity = Phone.launch().get();
        Phone.acceptAll(activity);
        Phone.tapScan(activity);
        assertTrue(Phone.status(activity).startsWith("Scanning for devices"));
        cycle();

        assertEquals(7, activity.filterList.size());
        assertEquals("Scanning for devices - Total  7", Phone.status(activity));
        View galaxy = row(activity, 1);
        assertEquals("00:00:F0:4D:5E:6F", text(galaxy, R.id.MAC));
        assertEquals("Galaxy S24", text(galaxy, R.id.NAME));
        assertEquals("-62 dBm", text(galaxy, R.id.SIGNAL));
        // For -62 dBm the progress is 1900 / 31, truncated to 61.
        assertEquals((81 - 62) * 100 / 31, ((TextProgressBar) galaxy.findViewById(R.id.progress)).getProgress());
        assertEquals(R.drawable.phone, shadowOf(((ImageView) galaxy.findViewById(R.id.TYPE)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.computer, shadowOf(((ImageView) row(activity, 0).findViewById(R.id.TYPE)).getDrawable()).getCreatedFromResId());
        // A device with no name is shown as N/A.
        assertEquals("N/A", text(row(activity, 6), R.id.NAME));
        // After the first cycle ends, the next discovery has already started.
        assertTrue("a new cycle has started", BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // Seen again: the row is updated in place. The MacBook was last seen over 30 s ago.
        radioFinds("00:00:F0:4D:5E:6F,Galaxy S24,0x20C,-50");
        nextFileCycle();
        // Backdating is done after the file cycles, so this value is what the next cycle sees.
        activity.list.get(0).put("ReadNumber", Long.toString(new Date().getTime() - 31000));
        cycle();
        assertEquals(7, activity.filterList.size());
        assertEquals("-50 dBm", text(row(activity, 1), R.id.SIGNAL));
        assertEquals(100, ((TextProgressBar) row(activity, 1).findViewById(R.id.progress)).getProgress());
        assertEquals("---", text(row(activity, 0), R.id.SIGNAL));
        assertEquals(0, ((TextProgressBar) row(activity, 0).findViewById(R.id.progress)).getProgress());
        // A device missing from the new file but seen less than 30 s ago keeps its last signal.
        assertEquals("-75 dBm", text(row(activity, 4), R.id.SIGNAL));

        Phone.tapScan(activity);
        assertTrue(Phone.status(activity).startsWith("Scan stopped"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        cycle();
        // With Scan off, a full cycle passes and no discovery restarts.
        assertFalse("no cycle after Scan off", BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void devicesAreMatchedByTheirWholeAddress() throws Exception {
        // Two addresses share the first five bytes. The repeated address must merge into one row
        // that takes the later -50, while the sixth byte keeps the other device on its own row.
        radioFinds("11:22:33:44:55:66,First,0x20C,-60", "11:22:33:44:AA:BB,Second,0x20C,-70", "11:22:33:44:55:66,First,0x20C,-50");
        CyriLioActivity activity = DeviceDialogTest.scanned(Phone.launch());
        assertEquals(2, activity.filterList.size());
        assertEquals("-50 dBm", text(row(activity, 0), R.id.SIGNAL));
        assertEquals("11:22:33:44:AA:BB", text(row(activity, 1), R.id.MAC));
        assertEquals("Second", text(row(activity, 1), R.id.NAME));
    }
}
