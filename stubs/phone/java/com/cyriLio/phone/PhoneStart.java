/*
 * The app's start under Robolectric (README): the phone launches CyriLioActivity, the user
 * accepts every prompt and taps Scan, the radio stand-in runs three discovery cycles, and the start prints the status line and the rows shown and saves a
 * screenshot as target/screen.png; then it taps the first row and saves the device dialog as
 * target/dialog.png. Its name keeps it out of `mvn test`.
 */
package com.cyriLio.phone;

import com.cyriLio.CyriLioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneStart {

    @Test
    public void start() throws Exception {
        CyriLioActivity activity = Phone.launch().get();
        for (String asked : Phone.acceptAll(activity))
            System.out.println("permission asked: " + asked);
        Phone.tapScan(activity);
        Phone.wait(Duration.ofMillis(3 * Radio.DISCOVERY_MS));
        System.out.println("status: " + Phone.status(activity));
        for (String row : Phone.rows(activity))
            System.out.println("row: " + row);
        File png = new File("target/screen.png");
        Phone.screenshot(activity.getWindow().getDecorView(), png);
        System.out.println("screenshot: " + png.getAbsolutePath());

        Phone.tapRow(activity, 0);
        File dialog = new File("target/dialog.png");
        Phone.screenshot(activity.deviceDlg.getWindow().getDecorView(), dialog);
        System.out.println("device dialog of the first row: " + dialog.getAbsolutePath());
    }
}
