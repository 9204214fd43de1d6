/*
 * Stand-in for the phone's Bluetooth radio (a device; Robolectric plays the rest of Android):
 * a discovery reports the devices listed in a data file, one ACTION_FOUND broadcast each with
 * EXTRA_DEVICE (address, name and Bluetooth class set) and EXTRA_RSSI, then ACTION_DISCOVERY_FINISHED.
 * Like a radio's, a discovery takes time on the main looper's clock; cancelDiscovery() during one
 * finishes it at once. The system property radio.devices names the file (lines of
 * MAC,name,device class,RSSI; an empty name is a device without one); its default is
 * stubs/radio-devices.csv. Registered for every Robolectric run in robolectric.properties.
 */
package com.cyriLio.phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(BluetoothAdapter.class)
public class Radio extends ShadowBluetoothAdapter {

    /** How long one discovery lasts on the looper's clock, in ms. */
    public static final long DISCOVERY_MS = 12000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object discovery = new Object();
    private boolean discovering;

    @Implementation
    protected boolean startDiscovery() {
        if (discovering)
            return true;
        discovering = true;
        String[] lines = devices();
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < lines.length; i++) {
            String[] fields = lines[i].split(",", -1);
            handler.postAtTime(() -> found(fields), discovery, start + DISCOVERY_MS * (i + 1) / (lines.length + 1));
        }
        handler.postAtTime(this::finish, discovery, start + DISCOVERY_MS);
        return true;
    }

    @Implementation
    protected boolean cancelDiscovery() {
        if (discovering) {
            handler.removeCallbacksAndMessages(discovery);
            finish();
        }
        return true;
    }

    @Implementation
    protected boolean isDiscovering() {
        return discovering;
    }

    private static String[] devices() {
        try {
            return Files.readAllLines(Paths.get(System.getProperty("radio.devices", "stubs/radio-devices.csv")))
                    .stream().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .toArray(String[]::new);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void found(String[] fields) {
        BluetoothDevice device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(fields[0].trim());
        shadowOf(device).setName(fields[1].trim().isEmpty() ? null : fields[1].trim());
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, Integer.decode(fields[2].trim()))));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, Short.parseShort(fields[3].trim())));
    }

    private void finish() {
        discovering = false;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }
}
