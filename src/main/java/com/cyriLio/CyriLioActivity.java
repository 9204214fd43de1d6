/*
 * Scans for nearby Bluetooth devices and keeps them in a live list that can be searched, sorted,
 * pinned, shared and saved between sessions. Discovery broadcasts arrive in mReceiver, which
 * matches each found device against list by its address. A match is updated through
 * the private setList and a new device goes through addList, and both rebuild filterList through
 * filterSortList and refill the adapter. Each discovery cycle that ends while the scan toggle is
 * checked starts the next one and runs ScanLost, which zeroes devices unseen for 30 seconds. On
 * every start, a chain of check*Permission methods, continued from onRequestPermissionsResult,
 * asks for Bluetooth and location permissions one at a time and ends in UMP consent and ad
 * loading, while pinned devices are saved as JSON in preferences and read back in onCreate.
 */
package com.cyriLio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;

import com.cyriLio.widget.TextProgressBar;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The device lists, the adapter and the detail dialog are public fields, and this activity is
 * handed to MyAdapter and WebServiceController, so those classes can reach the same state that the
 * methods here rebuild.
 */
public class CyriLioActivity extends AppCompatActivity {

    private ShareActionProvider mShareActionProvider;
    /**
     * Activity-private store from getPreferences, holding the firstLaunch flag and the saved
     * "List" JSON; it is separate from the PREFS_NAME store that checkPermissions reads.
     */
    private SharedPreferences prefs;
    public Dialog main;
    private FormatStyle formatStyle;
    public Typeface face0;
    public Typeface face1;
    public Typeface face2;
    /**
     * Status line that ClickEvent sets to the start or stop text.
     */
    public TextView pront = null;
    /**
     * Scan toggle whose checked state decides, at the end of every discovery cycle, whether
     * mReceiver starts another one.
     */
    private CompoundButton scanDevices = null;
    public ListView progressList = null;

    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Request codes for the steps of the permission chain; onRequestPermissionsResult switches on
     * them to pick the next step, so each value must stay distinct.
     */
    private static final int REQUEST_ADMIN_PERMISSION_BLUETOOTH = 1000;
    private static final int REQUEST_BLUETOOTH_CONNECT_PERMISSION = 998;
    private static final int REQUEST_BLUETOOTH_SCAN_PERMISSION = 997;
    private static final int REQUEST_BLUETOOTH_DISCOVERABLE_PERMISSION = 996;
    private static final int REQUEST_PERMISSION_BLUETOOTH = 999;
    private static final int REQUEST_FINE_LOCATION = 995;
    private static final int REQUEST_COARSE_LOCATION = 994;
    /**
     * Key in the PREFS_NAME store recording that the location disclosure has been shown once.
     */
    private static final String LOCATION_DISCLOSURE_SHOWN = "locationDisclosureShown";
    private static final String PREFS_NAME = "MyPrefs";

    /**
     * Every known device in its current order; setList replaces entries with new Device objects
     * instead of editing them, and saveData persists only the pinned ones.
     */
    public List<Device> list;
    /**
     * The rows the adapter shows. filterSortList clears and refills this same object, so assigning
     * its result back keeps the adapter and this field on one list.
     */
    public List<Device> filterList;
    /**
     * Devices whose MAC filterSortList removes from the shown rows; ClickEvent clears it when
     * scanning stops.
     */
    public List<Device> hideList;
    public List<Device> pinList;

    public MyAdapter myAdapter;
    private WebServiceController ws;
    /**
     * Detail dialog; when selectedAddress matches an updated device, setList writes the dBm text
     * and progress into its R.id.progress bar.
     */
    public Dialog deviceDlg;

    private BluetoothAdapter mBtAdapter;

    /**
     * Current search text; an empty value matches every device, because String.contains of an
     * empty string is always true.
     */
    public String filterWord = "";
    private Integer second = 0;
    /**
     * Range for signalAnalyzer's percentage. maxValue stays -50 while minValue only ever drops to
     * the weakest RSSI seen, so the same RSSI can map to a lower percentage later in a session.
     */
    private int maxValue = -50;
    private int minValue = -81;

    public int selection;
    /**
     * Address of the device shown in deviceDlg, compared with the first title line of each device
     * that setList updates.
     */
    public String selectedAddress = "";

    private LocationManager locationManager;
    private LocationListener locationListener = null;
    /**
     * Latest fix from MyLocationListener; while it is null, setDeviceLocation fails inside its
     * catch and adds no coordinates.
     */
    private Location location;
    private String signalStr;
    /**
     * Answer from the location disclosure dialog. It is kept only in memory, so a new activity
     * instance starts with false until the dialog is answered again.
     */
    private boolean locationConsent = false;

    /**
     * Sort mode remembered so that filterSortList reapplies it every time the rows are rebuilt.
     */
    Sort sorted = Sort.None;
    /**
     * When true, filterSortList keeps only pinned devices.
     */
    boolean pinned = false;
    /**
     * Menu toggle that chooses the GPS provider over the network provider when location updates
     * are registered.
     */
    boolean gps = false;
    /**
     * Enables the found sound in playSound.
     */
    boolean foundsound = false;
    boolean lostsound = false;
    private MediaPlayer mp;
    /**
     * When set, the next ACTION_DISCOVERY_FINISHED rebuilds filterList, refills the adapter and
     * clears the flag again.
     */
    public boolean listChanged = false;

    /**
     * None matches no case in filterSortList's switch, so the existing order is left as it is.
     */
    enum Sort {
        BySignalDesc, BySignalAsc, ByName, None
    }

    private boolean inicio = false;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private AdView adView;
    /**
     * Stays null until the interstitial load callback stores an ad.
     */
    public InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is added, so this has to stay ahead
        // of setContentView; it enables the spinner that setProgressBarIndeterminateOn toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        formatStyle = new FormatStyle(this);

        prefs = getPreferences(MODE_PRIVATE);
        // On the first run only, the flag is flipped with a synchronous commit and HelpActivity
        // opens over this screen.
        boolean firstStart = prefs.getBoolean("firstLaunch", true);
        if (firstStart) {
            prefs.edit().putBoolean("firstLaunch", false).commit();
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
        }

        deviceDlg = new Dialog(this, R.style.CustomTheme);

        // Player for the found sound; playSound may release it and create a new one.
        mp = MediaPlayer.create(this, R.raw.found);

        // Location updates start here only if a location permission was already granted; otherwise
        // the permission chain registers them later. Updates arrive at most every 5000 ms or 10 m
        // through the network provider.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new MyLocationListener();

            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);
        }

        // The layout must be set before findView and the toolbar lookup, which read views from it.
        setContentView(R.layout.main_screen);

        face0 = Typeface.createFromAsset(getAssets(), "font.ttf");
        face1 = Typeface.createFromAsset(getAssets(), "font.ttf");
        face2 = Typeface.createFromAsset(getAssets(), "font.ttf");

        findView();

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setIcon(R.drawable.icon);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Walks the toolbar's children so the icon's image view resizes with adjustViewBounds.
        for (int i = 0; i < myToolbar.getChildCount(); i++) {
            Object view = myToolbar.getChildAt(i);
            if (view != null) {
                if (view.getClass() == AppCompatImageView.class) {
                    AppCompatImageView imageView = (AppCompatImageView) view;
                    imageView.setAdjustViewBounds(true);
                }
            }
        }

        // Fresh lists; retrieveData may then replace list with the saved pinned devices.
        list = new ArrayList<Device>();
        filterList = new ArrayList<Device>();
        hideList = new ArrayList<Device>();
        pinList = new ArrayList<Device>();

        // The adapter is bound to filterList, which stays empty until filterSortList first fills
        // it, so restored devices appear only after the first rebuild.
        if (myAdapter == null)
            myAdapter = new MyAdapter(filterList, CyriLioActivity.this);

        retrieveData();
        progressList.setAdapter(myAdapter);
        addListener();

        // Locks the orientation to SCREEN_ORIENTATION_NOSENSOR.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        setSecond(0);

        // Label placed in every device title between the name and the RSSI.
        signalStr = getResources().getText(R.string.Signal).toString();

        setResult(Activity.RESULT_CANCELED);

        // One receiver handles both found devices and the end of each discovery cycle; onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        this.registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        this.registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // With no Bluetooth adapter the activity finishes and mBtAdapter stays null.
        if (mBtAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);

        final SearchView searchView = (SearchView) searchItem.getActionView();

        // The search field filters live: both listeners store the text in filterWord, rebuild
        // filterList through filterSortList and refill the adapter.
        if (searchView != null) {

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Skips the rebuild when the text has not changed, so repeated calls with the
                    // same text do no work.
                    if (!filterWord.equals(newText)) {
                        filterWord = newText;
                        filterList = filterSortList(list, filterWord);
                        searchView.setQuery(filterWord, false);
                        myAdapter.refill(filterList);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String newText) {

                    filterWord = newText;

                    filterList = filterSortList(list, filterWord);
                    searchView.setQuery(filterWord, false);
                    myAdapter.refill(filterList);

                    // Submitting also drops focus from the search field.
                    searchView.clearFocus();

                    return true;

                }
            };
            searchView.setOnQueryTextListener(queryTextListener);

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.app_bar_sort) {
            // Ascending signal uses Device's natural ordering. sorted is stored so every later
            // rebuild in filterSortList applies the same order.
            sorted = Sort.BySignalAsc;
            Collections.sort(list);
            Collections.sort(filterList);

            filterList = filterSortList(list, filterWord);
            myAdapter.refill(filterList);
            return true;
        }
        else if (item.getItemId() == R.id.app_bar_sort_desc) {
            sorted = Sort.BySignalDesc;

            // Descending signal; filterSortList then sorts again with the same comparator while
            // rebuilding.
            Collections.sort(list, new DescSortComparator());
            Collections.sort(filterList, new DescSortComparator());

            filterList = filterSortList(list, filterWord);
            myAdapter.refill(filterList);
            return true;
        }
        else if (item.getItemId() == R.id.app_bar_sort_name) {
            sorted = Sort.ByName;

            // Name order; kept in sorted so later rebuilds reapply it.
            Collections.sort(list, new NameComparator());
            Collections.sort(filterList, new NameComparator());

            filterList = filterSortList(list, filterWord);
            myAdapter.refill(filterList);
            return true;
        }
        else if (item.getItemId() == R.id.remove_zero) {
            // The loop runs backward so a removal does not shift entries still to be visited; a
            // device is dropped when its current value is "0" and it is not pinned.
            for (int i = list.size(); i > 0; i--) {
                String current = list.get(i - 1).get("current").toString();
                String isPinned = list.get(i - 1).get("pinned").toString();

                if (current.equals("0") && isPinned.equals("false")) {
                    list.remove(i - 1);
                }
            }

            filterList = filterSortList(list, filterWord);
            myAdapter.refill(filterList);
            return true;
        }
        else if (item.getItemId() == R.id.app_bar_search) {
            return true;
        }
        else if (item.getItemId() == R.id.app_bar_only_pinned) {
            // Toggles the pinned-only view, mirrors it in the menu check mark and rebuilds the
            // rows.
            pinned = !pinned;
            item.setChecked(pinned);
            filterList = filterSortList(list, filterWord);
            myAdapter.refill(filterList);
            return true;
        }
        else if (item.getItemId() == R.id.app_bar_gps) {

            // Turning GPS on shows the disclosure again, which re-enters the permission chain.
            gps = !gps;
            item.setChecked(gps);

            if (gps) {
                showLocationDisclosureDialog();
            }

            removeLocationUpdates();

            locationListener = new MyLocationListener();

            // The GPS provider needs fine location; otherwise the network provider is used when
            // coarse location is granted, and with neither granted no listener is registered.
            if (gps && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
            else
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);
            return true;
        }
        else if (item.getItemId() == R.id.app_foundsound) {

            foundsound = !foundsound;
            item.setChecked(foundsound);

            return true;
        }
        else if (item.getItemId() == R.id.app_bar_help) {
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
            return true;
        }
        else if (item.getItemId() == R.id.app_bar_share) {
            // Builds a plain-text table of the rows now shown, one column per Device getter, and
            // hands it to the share provider as the message body.
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            String subject = getResources().getText(R.string.sharesubject).toString();

            TableStringBuilder<Device> tableBuilder = new TableStringBuilder<Device>();
            tableBuilder.addColumn(getResources().getText(R.string.name).toString(), log -> log.getName());
            tableBuilder.addColumn(getResources().getText(R.string.alias).toString(), log -> log.getAlias());
            tableBuilder.addColumn(getResources().getText(R.string.mac).toString(), log -> log.getMAC());
            tableBuilder.addColumn(getResources().getText(R.string.company).toString(), log -> log.getCompany());
            tableBuilder.addColumn(getResources().getText(R.string.signal).toString(), log -> log.getSignal());
            tableBuilder.addColumn(getResources().getText(R.string.city).toString(), log -> log.getCity());
            tableBuilder.addColumn(getResources().getText(R.string.coords).toString(), log -> log.getCoords());

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, tableBuilder.createString(filterList));

            mShareActionProvider.setShareIntent(shareIntent);

            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores each fix in location for setDeviceLocation; the provider callbacks do nothing.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            Log.i("TAG", "onLocationChanged" + loc.getLongitude());
            location = loc;
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Gets the location manager and removes the current listener's updates, if there is a
     * listener, so that only the one registered next receives fixes.
     */
    private void removeLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues the permission chain, where each grant moves to the next check method. A
        // denial of BLUETOOTH_ADMIN, BLUETOOTH or BLUETOOTH_CONNECT shows a dialog that closes the
        // activity, a denial of BLUETOOTH_SCAN or BLUETOOTH_ADVERTISE ends the chain at that step,
        // and a fine location denial falls back to coarse and then to consent.
        switch (requestCode) {
            case REQUEST_ADMIN_PERMISSION_BLUETOOTH:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBTPermission();
                } else {
                    showBTPermissionsDisclosureDialog();
                }
                break;
            case REQUEST_PERMISSION_BLUETOOTH:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBTConnectPermission(); //to request BLUETOOTH_CONNECT
                } else {
                    showBTPermissionsDisclosureDialog();

                }
                break;
            case REQUEST_BLUETOOTH_CONNECT_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBTScanPermission(); //to request BLUETOOTH_SCAN
                } else {
                    showBTPermissionsDisclosureDialog();

                }
                break;
            case REQUEST_BLUETOOTH_SCAN_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkDiscoverablePermission(); //to request BLUETOOTH_ADVERTISE
                }
                break;
            case REQUEST_BLUETOOTH_DISCOVERABLE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationPermission(); //to request ACCESS_FINE_LOCATION
                }
                break;
            // Fine location granted: network location updates start and the chain goes on to
            // consent.
            case REQUEST_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    removeLocationUpdates();

                    locationListener = new MyLocationListener();

                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);

                    checkConsentPermission(); //to request UMP consent
                }
                else
                {
                    checkCoarseLocationPermission(); //else to request ACCESS_COARSE_LOCATION
                }
                break;
            // Consent is requested whether or not coarse location was granted, so the chain always
            // reaches it from here.
            case REQUEST_COARSE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    removeLocationUpdates();

                    locationListener = new MyLocationListener();

                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);
                }
                checkConsentPermission(); //to request UMP consent
                break;
        }

    }

    /**
     * Skips the dialog once locationConsent is true. Either button records the answer and enters
     * the chain, at BLUETOOTH_CONNECT on API 31 and above or at BLUETOOTH_ADMIN below; the answer
     * only affects the location steps, which test locationConsent.
     */
    private void showLocationDisclosureDialog() {

        if (locationConsent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                checkBTConnectPermission();
            } else {
                checkAdminPermission();
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.location_disclosure);
            builder.setMessage(R.string.location_permissions);
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    locationConsent = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        checkBTConnectPermission();
                    } else {
                        checkAdminPermission();
                    }
                }
            });
            builder.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    locationConsent = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        checkBTConnectPermission();
                    } else {
                        checkAdminPermission();
                    }
                }
            });
            // Not cancelable, so the chain only continues through one of the two buttons.
            builder.setCancelable(false);
            builder.show();
        }

    }

    /**
     * Shown when a required Bluetooth permission or enabling is refused; its only button closes
     * the activity.
     */
    private void showBTPermissionsDisclosureDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.bt_permissions);
            builder.setMessage(R.string.bt_not_enabled_leaving);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs the permission chain on every start, not only on the first.
        checkPermissions();
    }

    @Override
    public void onPause() {
        // Saving on pause and stop keeps pinned devices even when onDestroy is never reached.
        saveData();
        super.onPause();
    }

    @Override
    public void onStop() {
        saveData();
        super.onStop();
    }

    /**
     * Does nothing until initializeMobileAdsSdk's load callback has stored an ad.
     */
    public void showInterstitialAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        }
    }

    /**
     * Reads the PREFS_NAME store rather than the activity preferences. The flag is written right
     * after the dialog is shown, before the user answers; on later starts the dialog is skipped
     * and, because locationConsent starts false, the location steps are passed over.
     */
    public void checkPermissions() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean disclosureShown = prefs.getBoolean(LOCATION_DISCLOSURE_SHOWN, false);

        if (!disclosureShown) {
            showLocationDisclosureDialog();

            // Set the flag to indicate that the disclosure has been shown.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(LOCATION_DISCLOSURE_SHOWN, true);
            editor.apply();
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                checkBTConnectPermission();
            } else {
                checkAdminPermission();
            }
        }
    }

    /**
     * Stops the current player if it is playing, and for soundType 1 with foundsound on releases
     * it and creates and starts a new player. Any exception is caught and printed.
     */
    private void playSound(int soundType) {
        try {
            if (mp.isPlaying()) {
                mp.stop();
            }
            if (soundType == 1) {
                if (foundsound) {
                    mp.release();
                    mp = MediaPlayer.create(this, R.raw.found);
                    mp.start();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ensureDiscoverable() {

        if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, REQUEST_BLUETOOTH_SCAN_PERMISSION);
        }

        if (mBtAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
        }
    }

    private void enableBluetooth() {

        if (mBtAdapter != null)
        {
            if (!mBtAdapter.isEnabled()) {

                ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            if (result.getResultCode() != Activity.RESULT_OK) {
                                showBTPermissionsDisclosureDialog();
                            }
                        });

                someActivityResultLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        }

    }

    private void enablePermissions() {

        ActivityResultLauncher<String[]> requestMultiplePermissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    boolean permissionGrantedBluetooth = result.getOrDefault(
                            Manifest.permission.BLUETOOTH, false);
                    boolean permissionGrantedFineLocation = result.getOrDefault(
                            Manifest.permission.ACCESS_FINE_LOCATION, false);

                    if (!permissionGrantedBluetooth || !permissionGrantedFineLocation) {
                        checkBTPermission();
                    }
                });

        requestMultiplePermissionsLauncher.launch(new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION
        });
    }

    /**
     * First step below API 31: requests BLUETOOTH_ADMIN, whose result resumes in
     * onRequestPermissionsResult, or moves straight to checkBTPermission when it is already
     * granted.
     */
    protected void checkAdminPermission() {

        if (checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_ADMIN_PERMISSION_BLUETOOTH);
        } else {
            checkBTPermission();
        }
    }

    /**
     * Fine location is requested only after the disclosure was accepted; when it was refused, or
     * fine location is already granted, the chain moves on to the coarse step.
     */
    protected void checkLocationPermission() {

        if (locationConsent && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
        } else {
            checkCoarseLocationPermission();
        }
    }

    /**
     * Same rule for coarse location: request it with consent given and not yet granted, otherwise
     * go on to checkConsentPermission.
     */
    protected void checkCoarseLocationPermission() {

        if (locationConsent && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
        } else {
            checkConsentPermission();
        }
    }

    /**
     * Requests BLUETOOTH or continues to BLUETOOTH_CONNECT.
     */
    protected void checkBTPermission() {

        if (checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, REQUEST_PERMISSION_BLUETOOTH);
        } else {
            checkBTConnectPermission();
        }
    }

    /**
     * First step on API 31 and above: requests BLUETOOTH_CONNECT or continues to BLUETOOTH_SCAN.
     * Below API 31, where these three Bluetooth permissions don't exist, it goes on to location.
     */
    protected void checkBTConnectPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            checkLocationPermission();
        } else if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT_PERMISSION);
        } else {
            checkBTScanPermission();
        }
    }

    /**
     * Requests BLUETOOTH_SCAN or continues to BLUETOOTH_ADVERTISE; doDiscovery also enters the
     * chain here.
     */
    protected void checkBTScanPermission() {

        if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, REQUEST_BLUETOOTH_SCAN_PERMISSION);
        } else {
            checkDiscoverablePermission();
        }
    }

    /**
     * Requests BLUETOOTH_ADVERTISE, whose grant resumes at the location steps; when it is already
     * granted the chain jumps straight to consent, skipping checkLocationPermission.
     */
    protected void checkDiscoverablePermission() {

        if (checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADVERTISE}, REQUEST_BLUETOOTH_DISCOVERABLE_PERMISSION);
        } else {
            checkConsentPermission();
        }
    }

    /**
     * End of the chain. It asks UMP for a consent update; on success the form is shown if required
     * and ads start once canRequestAds is true, and the check after the request starts ads at once
     * when consent was gathered in an earlier session.
     */
    protected void checkConsentPermission() {

        inicio = true;

        // Set tag for under age of consent. false means users are not under
        // age.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {

                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {
                                // A load or show error is only logged, and the canRequestAds check
                                // still runs afterwards.
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w("Consent", String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }

                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk();
                                }
                            }
                    );

                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w("Consent", String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });

        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    /**
     * Loads the banner into R.id.adView and requests an interstitial, which is kept only when its
     * load succeeds.
     */
    protected void initializeMobileAdsSdk() {

        AdRequest adRequest = new AdRequest.Builder().build();
        adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);

        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        CyriLioActivity.this.mInterstitialAd = interstitialAd;
                    }

                });
    }

    private void displayConsentForm() {
        consentForm = new ConsentForm.Builder(CyriLioActivity.this, getAppsPrivacyPolicy())
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() { }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        if (consentStatus == ConsentStatus.PERSONALIZED && consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }

                    @Override
                    public void onConsentFormError(String error) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        consentForm.load();

    }

    private URL getAppsPrivacyPolicy() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://docs.google.com/document/d/PRIVACY_POLICY_DOCUMENT_ID/edit");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return privacyUrl;
    }

    /**
     * Runs on the main thread for each discovery broadcast, and every exception inside it is
     * caught and logged as "error 2".
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            BluetoothDevice device = null;
            short rssi = 0;
            Device oldDevice = null;

            try {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // RSSI falls back to Short.MIN_VALUE when the broadcast carries none.
                    rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                    // Title format is address, name, then the signal label and RSSI, each on its
                    // own line; the rest of the class splits titles on newlines and relies on this
                    // order.
                    String info = device.getAddress() + "\n"
                            + device.getName() + "\n" + signalStr + ": "
                            + rssi;

                    // j becomes 1 when an existing entry matched.
                    int j = 0;
                    for (int i = 0; i < list.size(); i++) {
                        oldDevice = list.get(i);

                        boolean pinned = (Boolean) oldDevice.get("pinned");
                        String company = oldDevice.get("company").toString();
                        // A stored title shorter than 17 characters makes substring throw, which
                        // the outer catch logs, ending this broadcast.
                        String oldInfo = oldDevice.get("title").toString().substring(0, 17);

                        // Devices are matched by their address
                        info = info.substring(0, 17);

                        // Titles compare on their first 17 characters, the whole address
                        // AA:BB:CC:DD:EE:FF. On a match the full title is rebuilt with "---"
                        // for an unnamed device, and entry i is updated keeping its company,
                        // pinned flag, stored name and type.
                        if (info.equals(oldInfo)) {

                            String name = device.getName();

                            name = (name == null ? "---" : name);

                            info = device.getAddress() + "\n"
                                    + name + "\n" + signalStr + ": "
                                    + rssi;

                            try {
                                setList(i, info, signalAnalyzer(rssi), rssi, company, pinned,
                                        oldDevice.get("name").toString(), oldDevice.get("type").toString());
                                Log.i("TAG", "info " + info );
                            }
                            catch (Exception e) {
                                Log.i("TAG", "error 1 BroadcastReceiver " + e.getMessage());
                            }

                            j = 1;
                            break;
                        }
                    }
                    // No match: the found sound plays and a new entry is added, typed by its major
                    // device class. An unnamed device gets the text "null" in its title, which
                    // addList turns into "N/A" for the name.
                    if (j == 0) {
                        playSound(1);
                        try {
                            addList(device.getAddress() + "\n"
                                    + device.getName() + "\n" + signalStr + ": "
                                    + rssi, signalAnalyzer(rssi), rssi, device.getBluetoothClass().getMajorDeviceClass());
                        }
                        catch (Exception e) {

                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                    Log.v("Timer3D", "ACTION_DISCOVERY_FINISHED");

                    // Batch refresh requested through listChanged.
                    if (listChanged) {
                        filterList = filterSortList(list, filterWord);
                        myAdapter.refill(filterList);
                        listChanged = false;
                    }

                    // While the toggle stays checked, discovery restarts right away and ScanLost
                    // marks stale devices, so scanning continues cycle after cycle.
                    if (scanDevices.isChecked())
                    {
                        doDiscovery();
                        ScanLost();
                    }
                }
            } catch (Exception e) {
                Log.i("TAG", "error 2 BroadcastReceiver " + e.getMessage());
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running discovery before the receiver is unregistered and pinned devices are
        // saved; location updates and the player are released.
        if (mBtAdapter != null)
            mBtAdapter.cancelDiscovery();
        removeLocationUpdates();
        if (mp != null)
            mp.release();

        this.unregisterReceiver(mReceiver);

        saveData();
    }

    /**
     * checkBTScanPermission may request BLUETOOTH_SCAN, and with every permission granted it runs
     * on to checkConsentPermission; discovery is started either way, after cancelling any
     * discovery already running.
     */
    private void doDiscovery() {
        checkBTScanPermission();

        if (mBtAdapter.isDiscovering())
            mBtAdapter.cancelDiscovery();

        mBtAdapter.startDiscovery();
    }

    /**
     * Copies list, resets signal, rssi and current to "0", keeps only pinned entries and stores
     * them as JSON under "List" with a synchronous commit. Each entry is copied before its reset, so
     * the Device objects still in list keep their values.
     */
    public void saveData() {
        List<Device> visibleList = new ArrayList<Device>();
        visibleList.addAll(0, list);

        // Only pinned devices are stored, with their signal reset
        for (int i = visibleList.size(); i > 0; i--) {
            boolean pinned = (Boolean) visibleList.get(i - 1).get("pinned");

            visibleList.set(i - 1, new Device(new HashMap<String, Object>(visibleList.get(i - 1).getData())));
            visibleList.get(i - 1).put("signal", "0");
            visibleList.get(i - 1).put("rssi", "0");
            visibleList.get(i - 1).put("current", "0");

            if (!pinned) {
                visibleList.remove(i - 1);
            }

        }

        prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        Gson gson = new Gson();

        String jsonText1 = gson.toJson(visibleList);

        ed.putString("List", jsonText1);

        ed.commit();
    }

    /**
     * An empty or missing "List" makes Gson return null, and list then keeps the empty list made
     * in onCreate.
     */
    public void retrieveData() {
        prefs = getPreferences(MODE_PRIVATE);

        String jsonText = prefs.getString("List", "");

        Gson gson1 = new Gson();

        ArrayList<Device> arrText = gson1.fromJson(jsonText, new TypeToken<ArrayList<Device>>() {
        }.getType());

        if (arrText != null)
            list = arrText;
    }

    /**
     * Shows d over the whole screen with no background dim; the copied attributes are applied
     * after show().
     */
    public void showDialog(Dialog d) {
        WindowManager.LayoutParams lay = new WindowManager.LayoutParams();
        lay.copyFrom(d.getWindow().getAttributes());
        lay.dimAmount = 0;
        d.show();
        lay.width = WindowManager.LayoutParams.MATCH_PARENT;
        lay.height = WindowManager.LayoutParams.MATCH_PARENT;
        d.getWindow().setAttributes(lay);

    }

    class RemindTask extends TimerTask {
        @Override
        public void run() {
            pront.setText("doDiscovery");

        }
    }

    /**
     * Binds the status line, list and scan toggle and styles the two text views through
     * FormatStyle.
     */
    private void findView() {

        pront = findViewById(R.id.pront);
        formatStyle.formatTextView(pront, Color.WHITE, 45.0f, 1);
        progressList = findViewById(R.id.lst_progress);

        scanDevices = findViewById(R.id.button_scan);
        formatStyle.formatCompoundButton(scanDevices, Color.WHITE, 60.0f, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode != Activity.RESULT_OK) {
                    showBTPermissionsDisclosureDialog();
                }
                break;
        }
    }

    /**
     * Finds the entry whose title starts with the device's MAC and rewrites it through the private
     * setList, using the device's own title, RSSI, company, pinned flag, name and type; an unknown
     * MAC changes nothing, and a non-numeric "rssi" makes Short.parseShort throw.
     */
    public void setList(Device device) {
        String mac = device.getMAC();

        for (int i = 0; i < list.size(); i++) {
            boolean pinned = false;

            String info = list.get(i).get("title").toString();

            String tm[] = info.split("\n");

            if (mac.equals(tm[0])) {

                pinned = (Boolean) device.get("pinned");

                short rssi = Short.parseShort(device.get("rssi").toString());
                String company = device.get("company").toString();

                String name = device.get("name").toString();
                String type = device.get("type").toString();

                info = device.get("title").toString();

                setList(i, info, signalAnalyzer(rssi), rssi, company, pinned, name, type);
                break;
            }
        }
    }

    private void addListener() {
        scanDevices.setOnClickListener(new ClickEvent());
    }

    /**
     * Maps an RSSI to a percentage between minValue and maxValue. A reading at or below -50 that
     * is weaker than minValue lowers minValue first, so the divisor min - max is always at least
     * 31 and never zero.
     */
    private int signalAnalyzer(short rssi) {
        if (maxValue >= rssi) {
            if (minValue > rssi) {
                minValue = rssi;
            }
        }

        int min = Math.abs(minValue);
        int max = Math.abs(maxValue);

        int moc = Math.abs(rssi);

        // With the starting range, -60 gives (81-60)*100/31 = 67, -81 gives 0, and -40 gives
        // 4100/31 = 132, which callers clamp to 100 for current. After a -90 reading, -90 itself
        // gives 0.
        int procent = (min - moc) * 100 / (min - max);

        return procent;
    }

    /**
     * Rebuilds the rows shown from the given list by applying the search word, the pinned-only
     * view, hiding and the sort mode.
     */
    public List<Device> filterSortList(List<Device> source, String word) {

        // Clears the shared filterList first; the return value is always this same list object.
        filterList.clear();
        filterList.addAll(0, source);

        // Backward loop so removals do not skip entries. Each title needs at least two lines, or
        // the split index throws.
        for (int i = filterList.size(); i > 0; i--) {
            // Search text is the lowercased address and title name plus company and stored name,
            // so searching "aa:bb" matches a title starting with "AA:BB", and a company name also
            // matches.
            String info = filterList.get(i - 1).get("title").toString().toLowerCase().split("\n")[0]
                    + filterList.get(i - 1).get("title").toString().toLowerCase().split("\n")[1];
            String searchTerms = info + filterList.get(i - 1).get("company").toString().toLowerCase() + filterList.get(i - 1).get("name").toString().toLowerCase();

            if (searchTerms.contains(word.toLowerCase())) {
                if (pinned) {
                    if (filterList.get(i - 1).get("pinned").equals(false)) {
                        filterList.remove(i - 1);
                    }
                }
            } else {
                filterList.remove(i - 1);
            }
        }

        //To Hide List
        for (int j = hideList.size(); j > 0; j--) {
            // Every shown entry with a hidden MAC is removed, duplicates included.
            String mac = hideList.get(j - 1).getMAC();

            for (int k = filterList.size(); k > 0; k--) {
                if (filterList.get(k - 1).getMAC().equals(mac)) {
                    filterList.remove(k - 1);
                }
            }
        }

        // Sorts both the source list and the result, so the chosen order is also kept in list.
        switch (sorted) {
            case BySignalAsc:
                Collections.sort(source);
                Collections.sort(filterList);
                break;
            case BySignalDesc:
                Collections.sort(source, new DescSortComparator());
                Collections.sort(filterList, new DescSortComparator());
                break;
            case ByName:
                Collections.sort(source, new NameComparator());
                Collections.sort(filterList, new NameComparator());
                break;
        }

        return filterList;

    }

    /**
     * Creates a Device for a newly found device, adds it to list, rebuilds the rows and starts a
     * WebServiceController for its address.
     */
    private void addList(String string, Integer signal, Short rssi, int type) {

        try {
            // current is clamped to 0..100 for the progress bars, while signal keeps the unclamped
            // percentage, for example 132.
            Integer current = signal;
            if (signal < 0)
                current = 0;
            if (signal > 100)
                current = 100;

            long milliseconds = new Date().getTime();

            Device device = new Device();

            device.put("title", string);
            device.put("current", current.toString());
            device.put("signal", signal.toString().replace(".0", ""));
            device.put("rssi", rssi.toString());
            // ReadNumber is the time of the last sighting in milliseconds, which ScanLost compares
            // with the current time.
            device.put("ReadNumber", Long.toString(milliseconds));
            device.put("currentOld", current.toString());
            device.put("company", "");
            device.put("pinned", false);

            // name is the second title line; realname keeps that line even when it reads "null".
            device.put("name", string.split("\n")[1]);

            try {
                // type is stored as an int here and as a String by setList, so readers go through
                // toString.
                device.put("type", type);
            } catch (Exception e) {
                device.put("type", "-1");
            }

            if (device.get("name").equals("null"))
                device.put("name", "N/A");

            device.put("realname", string.split("\n")[1]);

            setDeviceLocation(device);

            list.add(device);

            filterList = filterSortList(list, filterWord);
            myAdapter.refill(filterList);

            // Passes the trimmed address, the adapter and list to WebServiceController; setList
            // does the same again while the company stays empty.
            new WebServiceController(CyriLioActivity.this, myAdapter, string.split("\n")[0].trim(), list);

            // The first visible row is taken before the adapter is set again and restored with
            // setSelection, keeping the scroll position.
            int firstVisPos = progressList.getFirstVisiblePosition();

            if (myAdapter == null) {
                myAdapter = new MyAdapter(list, CyriLioActivity.this);
                progressList.setAdapter(myAdapter);
            } else
                progressList.setAdapter(myAdapter);

            progressList.setSelection(firstVisPos);

        } catch (Exception e) {
            Log.i("TAG", "error addList " + e.getMessage());
        }
    }

    /**
     * Builds a new Device for entry counter with a fresh timestamp, then updates the shown rows,
     * the company lookup and the open detail dialog; ScanLost calls it with signal 0 to mark a
     * device lost.
     */
    private void setList(Integer counter, String string, Integer signal, Short rssi, String company, boolean pinned, String name, String type) {

        Integer current = signal;
        if (signal < 0)
            current = 0;
        if (signal > 100)
            current = 100;

        Long milliseconds = new Date().getTime();

        Device oldDevice = list.get(counter);

        // The found sound plays when a device that sat at signal "0", lost or restored from
        // storage, comes back with a nonzero signal.
        if (!signal.toString().replace(".0", "").equals("0") && oldDevice.get("signal").toString().equals("0")) {
            playSound(1);
        }

        Device device = new Device();

        device.put("title", string);
        device.put("signal", signal.toString().replace(".0", ""));
        device.put("ReadNumber", Long.toString(milliseconds));
        device.put("rssi", rssi.toString());
        // currentOld keeps the previous current; current is stored as an Integer here, so readers
        // parse its toString.
        device.put("currentOld", oldDevice.get("current").toString());
        device.put("current", current);
        device.put("company", oldDevice.get("company").toString());
        device.put("pinned", pinned);
        device.put("name", name);
        device.put("type", type);

        setDeviceLocation(device);

        // realname is taken from the second line of the new title.
        device.put("realname", device.get("title").toString().split("\n")[1]);

        list.set(counter, device);

        // A shown row is patched in place only when one with this address is already in
        // filterList; a device that now matches the filter but is not shown stays out until the
        // next filterSortList.
        String mac = device.get("title").toString().split("\n")[0];
        if (filterWord.equals("")) {
            for (int j = 0; j < filterList.size(); j++) {
                if (filterList.get(j).get("title").toString().contains(mac)) {
                    filterList.set(j, device);
                    break;
                }
            }
        } else {
            String info = device.get("title").toString().toLowerCase().split("\n")[0]
                    + device.get("title").toString().toLowerCase().split("\n")[1];
            String searchTerms = info + device.get("company").toString().toLowerCase() + device.get("name").toString().toLowerCase();

            if (searchTerms.contains(filterWord.toLowerCase())) {

                for (int j = 0; j < filterList.size(); j++) {
                    if (filterList.get(j).get("title").toString().contains(mac)) {
                        filterList.set(j, device);
                        break;
                    }
                }
            }
        }
        myAdapter.refill(filterList);

        // The company lookup is started again while the company is still empty.
        if (device.get("company").toString().equals("")) {
            new WebServiceController(CyriLioActivity.this, myAdapter, string.split("\n")[0].trim(), list);
        }

        int firstVisPos = progressList.getFirstVisiblePosition();

        if (myAdapter == null) {
            myAdapter = new MyAdapter(list, CyriLioActivity.this);
            progressList.setAdapter(myAdapter);
        }

        progressList.setSelection(firstVisPos);

        // When this device is open in the detail dialog, its bar shows the RSSI in dBm and the
        // clamped current value.
        if (selectedAddress.trim().equals(string.split("\n")[0].trim())) {
            if (deviceDlg != null) {
                TextProgressBar tv = deviceDlg.findViewById(R.id.progress);
                Device dvc = list.get(counter);

                tv.setText(dvc.get("rssi").toString() + " dBm");

                int progress = Integer.parseInt(dvc.get("current").toString());

                tv.setProgress(progress);
            }
        }

    }

    /**
     * Only for a nonzero signal, stores the latest fix's longitude and latitude and the locality
     * of the first reverse-geocoded address under "city". Every exception is swallowed: with a
     * null location nothing is added, and if geocoding fails the coordinates stay without a city.
     */
    private void setDeviceLocation(Device device) {
        try {

            Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());

            // Lost devices carry signal "0" and get no location.
            int signal = Integer.parseInt(device.get("signal").toString().replace(".0", ""));

            if (signal != 0) {
                device.put("longitude", location.getLongitude());
                device.put("latitude", location.getLatitude());

                List<Address> list = geoCoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);

                if (list.size() > 0) {

                    device.put("city", list.get(0).getLocality());

                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Zeroes the signal, current and RSSI of every device not seen for over 30 seconds and
     * rewrites it through setList. For example, a ReadNumber of 1000 checked at 32000 gives 31000
     * ms, which counts as lost.
     */
    private void ScanLost() {
        try {
            Date date = new Date();
            Long milliseconds = date.getTime();
            for (int i = 0; i < list.size(); i++) {
                Device device = list.get(i);

                if (!device.get("signal").toString().equals("0")) {
                    Long datetime = Long.parseLong(device.get("ReadNumber").toString());
                    Long timeLost = milliseconds - datetime;

                    // Devices not seen for 30 seconds are marked as lost
                    if (timeLost > 30000) {
                        device.put("signal", "0");
                        device.put("current", "0");
                        device.put("rssi", "0");

                        setList(i, device.get("title").toString(), 0, (short) 0, device.get("company").toString(),
                                (Boolean) device.get("pinned"), device.get("name").toString(), device.get("type").toString());

                    }
                }
            }

            // second keeps the seconds field of this scan's time.
            setSecond(date.getSeconds());

        } catch (NullPointerException ex) {
            Log.i("TAG", "Error ScanLost " + ex.getMessage());
        }
    }

    private void setProgressBarIndeterminateOn(boolean val) {
        // Sets the progress indicator state for the current activity.
        this.setProgressBarIndeterminateVisibility(val);
    }

    public void setSecond(Integer seconds) {
        second = seconds;
    }

    public Integer getSecond() {
        return second;
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                updateProgress(msg.arg1, msg.arg2);
            }
            super.handleMessage(msg);
        }

        private void updateProgress(int id, int progress) {
            Device vl = list.get(id);
            vl.put("current", progress);
            myAdapter.chargeProgress(id, vl);
        }

    }

    class UpdateRunnable implements Runnable {

        int currentPos = 0;
        int id;
        MyHandler handler;
        int delay;

        public UpdateRunnable(int id, int delay, MyHandler handler) {
            this.id = id;
            this.handler = handler;
            this.delay = delay;
        }

        @Override
        public void run() {
            while (currentPos <= 100) {
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.arg1 = id;
                msg.arg2 = currentPos;
                currentPos += 5;
                msg.sendToTarget();
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Handles the scan toggle, starting or stopping discovery and switching the status text and
     * spinner to match.
     */
    class ClickEvent implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.button_scan) {

                if (scanDevices.isChecked()) {

                    filterList = filterSortList(list, filterWord);
                    myAdapter.refill(filterList);

                    // When discovery is already running, cancelling it sends
                    // ACTION_DISCOVERY_FINISHED, and mReceiver, seeing the toggle checked, starts
                    // a new cycle.
                    if (mBtAdapter.isDiscovering()) {
                        mBtAdapter.cancelDiscovery();
                    } else {
                        doDiscovery();
                    }

                    String searchStart = getResources().getText(R.string.SearchStart).toString();
                    pront.setText(searchStart);

                    setProgressBarIndeterminateOn(true);

                } else {

                    // With the toggle unchecked, the finished broadcast does not restart
                    // discovery, and clearing hideList shows hidden devices again on the rebuild.
                    mBtAdapter.cancelDiscovery();

                    String searchStop = getResources().getText(R.string.SearchStop).toString();
                    pront.setText(searchStop);
                    hideList.clear();
                    filterList = filterSortList(list, filterWord);

                    setProgressBarIndeterminateOn(false);
                }
            }
        }
    }
}
