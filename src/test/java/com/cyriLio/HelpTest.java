/*
 * Checks that HelpActivity starts on the first launch only and again from the toolbar's help item.
 * It also checks that the help screen renders its HTML text and that its exit button finishes it.
 */
package com.cyriLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cyriLio.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help screen, opened on the first launch and from the menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void firstLaunchAndMenuOpenHelpWhoseButtonClosesIt() {
        CyriLioActivity first = Phone.launch().get();
        // On the first launch the first started intent is the help screen.
        Intent help = shadowOf(first).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

        CyriLioActivity second = Phone.launch().get();
        Intent started;
        // Every intent the second launch started is drained. An intent with no component yields
        // the text "null", so it cannot match HelpActivity.
        while ((started = shadowOf(second).getNextStartedActivity()) != null)
            assertNotEquals("help opens on the first launch only", HelpActivity.class.getName(), String.valueOf(started.getComponent() == null ? null : started.getComponent().getClassName()));
        MenuItem item = ((Toolbar) second.findViewById(R.id.toolbar)).getMenu().findItem(R.id.app_bar_help);
        second.onOptionsItemSelected(item);
        help = shadowOf(second).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

        // The help screen is built from the same intent the menu item started.
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        String text = ((TextView) screen.findViewById(R.id.help_text)).getText().toString();
        assertTrue(text, text.contains("scans for nearby Bluetooth devices"));
        // A literal "<p>" left in the text would mean the markup was shown instead of rendered.
        assertTrue("HTML is rendered", !text.contains("<p>"));
        screen.findViewById(R.id.help_exit).performClick();
        assertTrue(screen.isFinishing());
    }
}
