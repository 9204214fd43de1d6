/*
 * Checks that a new device starts the found sound only while the found-sound menu item is checked.
 * A ShadowMediaPlayer create listener collects every player made after it is set. The first scan
 * runs unchecked and must make no player. Then the item is checked and a radio file adds an eighth
 * device, which must produce exactly one started player.
 */
package com.cyriLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import com.cyriLio.phone.Phone;
import com.cyriLio.phone.Radio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The found sound plays for a newly found device when the menu item is checked. */
@RunWith(RobolectricTestRunner.class)
public class FoundSoundTest {

    @After
    public void defaultRadio() {
        System.clearProperty("radio.devices");
    }

    @Test
    public void newDeviceStartsTheFoundSoundOnlyWhenChecked() throws Exception {
        CyriLioActivity activity = Phone.launch().get();
        Phone.acceptAll(activity);
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every MediaPlayer created from here on adds its shadow to players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Phone.tapScan(activity);
        Phone.wait(Duration.ofMillis(Radio.DISCOVERY_MS));
        assertEquals(7, activity.filterList.size());
        assertTrue("silent while unchecked", players.isEmpty());

        MenuItem item = Phone.tapMenu(activity, R.id.app_foundsound);
        assertTrue(item.isChecked());
        ScanningTest.radioFinds("66:55:44:33:22:11,New one,0x20C,-60");
        Phone.wait(Duration.ofMillis(Radio.DISCOVERY_MS * 3 / 2));
        assertEquals(8, activity.filterList.size());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Tapping the item a second time unchecks it.
        assertFalse(Phone.tapMenu(activity, R.id.app_foundsound).isChecked());
    }
}
