/*
 * Checks the main screen's parts after launch: the toolbar's title, icon and menu items, the
 * status text, the Scan toggle, the list adapter and the banner ad view. A second test checks that
 * FormatStyle sizes an EditText with the same text size it uses elsewhere.
 */
package com.cyriLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.cyriLio.phone.Phone;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen and what it is made of. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenShowsToolbarStatusToggleListAndBanner() {
        CyriLioActivity activity = Phone.launch().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(activity.getSupportActionBar() != null);
        assertEquals("CyriLio", toolbar.getTitle().toString());
        boolean icon = false;
        // The icon counts as present if any toolbar child is an ImageView with a drawable.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            icon |= toolbar.getChildAt(i) instanceof ImageView && ((ImageView) toolbar.getChildAt(i)).getDrawable() != null;
        assertTrue("toolbar icon", icon);
        // Each listed menu id must resolve to an item in the toolbar menu.
        for (int id : new int[]{R.id.app_bar_search, R.id.app_bar_sort, R.id.app_bar_sort_desc, R.id.app_bar_sort_name,
                R.id.remove_zero, R.id.app_bar_only_pinned, R.id.app_bar_gps, R.id.app_foundsound, R.id.app_bar_help, R.id.app_bar_share})
            assertNotNull(toolbar.getMenu().findItem(id));

        assertTrue(activity.findViewById(R.id.pront) instanceof TextView);
        ToggleButton scan = activity.findViewById(R.id.button_scan);
        assertEquals("Scan: off", scan.getText().toString());
        assertNotNull(((ListView) activity.findViewById(R.id.lst_progress)).getAdapter());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void formatStyleSizesEditFieldsToo() {
        FormatStyle style = new FormatStyle(RuntimeEnvironment.getApplication());
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        style.formatEditText(field, Color.BLACK, 20, 0);
        // A delta of 0 requires the exact size that getStandardTextSize(20) returns.
        assertEquals(style.getStandardTextSize(20), field.getTextSize(), 0);
    }
}
