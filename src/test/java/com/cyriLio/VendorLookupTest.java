/*
 * Checks that vendor lookups fill in each scanned device's company, as the local vendor server
 * answers it: a row shows the name, shortened when long and as dashes when unknown, and the device
 * dialog shows it in full. A second test points a lookup at a refused port, then runs a queued
 * lookup on its own thread. Both tests wait on awaitCompanies first, since lookups write the list
 * from their own threads.
 */
package com.cyriLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.cyriLio.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** Each new device's vendor comes from the vendor service, in the row and the dialog. */
@RunWith(RobolectricTestRunner.class)
public class VendorLookupTest {

    /** The lookups run on their own threads and write into the device list: waits for them. */
    static void awaitCompanies(CyriLioActivity activity) throws InterruptedException {
        // Polls every 25 ms for at most 200 rounds, about five seconds, then returns without
        // failing, so a stuck lookup shows up as a failed assertion rather than a hang.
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
        assertEquals("Samsung Electronics Co.,Ltd", DeviceDialogTest.dialogText(activity, R.id.COMPANY).trim());
    }

    @Test
    public void aRefusedConnectionCountsAsOfflineAndAQueuedRequestRunsNext() throws Exception {
        CyriLioActivity activity = DeviceDialogTest.scanned(Phone.launch());
        awaitCompanies(activity);
        String server = System.getProperty("vendor.server");
        // Binding port 0 takes a free port, and closing the socket at the end of the block leaves
        // nothing listening there, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("vendor.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            WebServiceController refused = new WebServiceController(activity, activity.myAdapter, "00:03:93:1A:2B:3C", activity.list);
            refused.GetThr.join();
            assertFalse(refused.isOnline);
            assertTrue(refused.serverProblems);
        } finally {
            // Restored even when an assertion fails, so the queued lookup below and later tests
            // reach the local server again.
            System.setProperty("vendor.server", server);
        }

        // The MacBook's lookup, queued behind one for a MAC that the service doesn't know.
        WebServiceController lookup = new WebServiceController(activity, activity.myAdapter);
        lookup.MAC = "00:03:93:1A:2B:3C";
        lookup.list = activity.list;
        WebServiceController.getThread thread = lookup.new getThread(activity, server + "02:11:22:AA:BB:CC", 1, lookup.MAC);
        thread.runCache(server + lookup.MAC, 1);
        thread.start();
        thread.join();
        assertEquals("Apple, Inc.", activity.list.get(0).getCompany());
    }
}
