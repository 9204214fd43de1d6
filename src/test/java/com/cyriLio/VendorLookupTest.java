package com.cyriLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyriLio.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: each new device's vendor comes from the vendor service, in the row and the dialog. */
@RunWith(RobolectricTestRunner.class)
public class VendorLookupTest {

    /** The lookups run on their own threads and write into the device list: waits for them. */
    static void awaitCompanies(CyriLioActivity activity) throws InterruptedException {
        for (int i = 0; i < 200 && activity.list.stream().anyMatch(d -> d.getCompany().isEmpty()); i++)
            Thread.sleep(25);
    }

    @Test
    public void companyOfTheMacShowsInRowAndDialogAndUnknownShowsDashes() throws Exception {
        CyriLioActivity activity = DeviceDialogTest.scanned(Phone.launch());

        awaitCompanies(activity);
        ScanningTest.cycle();
        assertEquals("Apple, Inc.", ScanningTest.text(ScanningTest.row(activity, 0), R.id.COMPANY).trim());
        assertEquals("Samsung Electro...", ScanningTest.text(ScanningTest.row(activity, 1), R.id.COMPANY));
        assertEquals("02:11:22:AA:BB:CC", ScanningTest.text(ScanningTest.row(activity, 5), R.id.MAC));
        assertEquals("---", ScanningTest.text(ScanningTest.row(activity, 5), R.id.COMPANY).trim());

        Phone.tapRow(activity, 1);
        assertTrue(activity.deviceDlg.isShowing());
        assertEquals("Samsung Electronics Co.,Ltd", ((TextView) activity.deviceDlg.findViewById(R.id.COMPANY)).getText().toString().trim());
    }
}
