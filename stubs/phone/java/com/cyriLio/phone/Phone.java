/*
 * Plays the phone and its user around the app under Robolectric (Android itself is the host):
 * it launches CyriLioActivity from the launcher intent, answers the location disclosure and each
 * permission request as a user would, delivering each result as the system's permission screen does, to onRequestPermissionsResult,
 * reads what the screen shows and saves a screenshot. It drives the app only through its views
 * and callbacks.
 */
package com.cyriLio.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cyriLio.CyriLioActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class Phone {

    /** The permission request answered last, so that each is answered once. */
    private static ShadowActivity.PermissionsRequest answered;

    private Phone() {
    }

    /** Starts the app as the launcher does and takes it to resumed. */
    public static ActivityController<CyriLioActivity> launch() {
        // The network that the phone reaches: the vendor service's local replacement.
        VendorServer.start();
        // The phone plays the app's sounds: each lasts a quarter of a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), CyriLioActivity.class.getName());
        ActivityController<CyriLioActivity> controller = Robolectric.buildActivity(CyriLioActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper's clock. */
    public static void wait(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Chooses an item of the toolbar's menu. */
    public static MenuItem tapMenu(CyriLioActivity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(com.cyriLio.R.id.toolbar)).getMenu();
        menu.performIdentifierAction(id, 0);
        idle();
        return menu.findItem(id);
    }

    /** Taps the row at the given position of the device list, as laid out on screen. */
    public static void tapRow(CyriLioActivity activity, int position) {
        ListView list = activity.findViewById(com.cyriLio.R.id.lst_progress);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 20000);
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        idle();
    }

    /** Taps the Scan toggle. */
    public static void tapScan(CyriLioActivity activity) {
        activity.findViewById(com.cyriLio.R.id.button_scan).performClick();
        idle();
    }

    /** The alert dialog on screen, or null. */
    public static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the alert dialog on screen; false when none is showing. */
    public static boolean tapDialog(int which) {
        AlertDialog dialog = dialog();
        if (dialog == null)
            return false;
        dialog.getButton(which).performClick();
        idle();
        return true;
    }

    /** Types text into the alert dialog's text field and taps its OK button. */
    public static void typeInDialog(String text) {
        List<View> views = new ArrayList<View>();
        all(dialog().getWindow().getDecorView(), views);
        for (View view : views)
            if (view instanceof EditText)
                ((EditText) view).setText(text);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Delivers a location fix from the given provider; the geocoder knows the place as city. */
    public static void fix(String provider, double latitude, double longitude, String city) {
        Places.add(latitude, longitude, city);
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /**
     * Answers the permission request that the app has just made, granting or refusing it, and
     * returns its permissions; null when no new request is waiting.
     */
    public static String[] answerRequest(CyriLioActivity activity, boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null || request == answered)
            return null;
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The system's permission screen answers the request that the app started for a result.
        Intent asked = activity.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadow.receiveResult(asked, Activity.RESULT_OK, answer);
        idle();
        return request.requestedPermissions;
    }

    /** Answers as a new user: accepts the disclosure and grants every permission asked for. */
    public static List<String> acceptAll(CyriLioActivity activity) {
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        List<String> asked = new ArrayList<String>();
        String[] permissions;
        while ((permissions = answerRequest(activity, true)) != null)
            asked.add(String.join(",", permissions));
        return asked;
    }

    /** The status line. */
    public static String status(CyriLioActivity activity) {
        return ((TextView) activity.findViewById(com.cyriLio.R.id.pront)).getText().toString();
    }

    /** The text of each row that the device list shows, its fields joined by " | ". */
    public static List<String> rows(CyriLioActivity activity) {
        ListView list = activity.findViewById(com.cyriLio.R.id.lst_progress);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            texts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        List<View> views = new ArrayList<View>();
        all(view, views);
        for (View each : views)
            if (each instanceof TextView && each.getVisibility() == View.VISIBLE)
                texts.add(((TextView) each).getText().toString());
    }

    private static void all(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all(((ViewGroup) view).getChildAt(i), views);
    }

    /** Draws a window's views into a PNG file. */
    public static void screenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
