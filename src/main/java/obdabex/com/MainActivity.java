/*
 * Runs the app's single activity. On create it loads the settings from the activity's private
 * preferences, opens the SqlContent database, wires the navigation drawer, shows the database
 * screen on a fresh start, starts location updates and starts the device link with RefreshData as
 * its link listener. Drawer items either go through showScreen, which keeps one fragment per tag
 * and hides the rest, or open the BLE list dialog and start a scan whose results gather in
 * bleDevices. Fragments reach shared state through getSqlContent, the BLE filter methods and
 * toastMessage. onDestroy undoes the start in reverse order: device link, then location, then
 * database.
 */
package obdabex.com;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import ikey.device.Devices;

/**
 * The app's one activity: owns the address database, hosts the screens (framework fragments)
 * behind a navigation drawer, keeps the location in RunTime and starts the device link.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Both permissions are requested together: startLocation asks for the whole array as soon as
     * either one is missing.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Created in onCreate and closed in onDestroy, so getSqlContent returns null before onCreate
     * has run.
     */
    private SqlContent sqlContent = null;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Null while no device is chosen; setBleFilter connects it and clearBleFilter disconnects it.
     */
    private DeviceDescription bleFilter = null;
    /** Devices seen by the scan of the BLE list, each once. */
    private final ArrayList<DeviceDescription> bleDevices = new ArrayList<>();
    /**
     * Called for updates from every provider and overwrites the shared coordinates, so the latest
     * fix from any provider wins.
     */
    private final LocationListener locationListener = location -> {
        RunTime.latitude = location.getLatitude();
        RunTime.longitude = location.getLongitude();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the layout and any screen are created, so the statics hold the stored
        // values rather than the defaults by the time those are built.
        Options.load(getPreferences(MODE_PRIVATE));
        sqlContent = new SqlContent(this);
        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Makes the toggle's icon match the drawer's current open or closed state.
        drawerToggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        // After recreation the saved fragments come back on their own, so the first screen is
        // shown only on a fresh start.
        if (savedInstanceState == null) {
            showScreen("DatabaseFragment", DatabaseFragment.class);
        }
        startLocation();
        // The listener is set before start, so link changes from the start onwards call
        // RefreshData.
        Devices.setLinkListener(this::RefreshData);
        Devices.start(this);
    }

    @Override
    protected void onDestroy() {
        Devices.stop(this);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        sqlContent.Close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; every other item falls
        // through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_database) {
            showScreen("DatabaseFragment", DatabaseFragment.class);
        } else if (id == R.id.nav_archive || id == R.id.nav_notebook) {
            // Archive and notebook share one fragment under one tag. The menu id tells it which
            // view to show, and the reload runs after setTypeView so the new view type applies.
            ArchiveFragment archive = (ArchiveFragment) showScreen("ArchiveFragment", ArchiveFragment.class);
            archive.setTypeView(id);
            archive.RefreshData();
        } else if (id == R.id.nav_ble) {
            // The pending transaction is executed at once, so the dialog is already added when the
            // scan starts delivering results.
            BleDevicesFragment.newInstance().show(getFragmentManager(), "BleDevicesFragment");
            getFragmentManager().executePendingTransactions();
            Devices.startBleScan(this, this::onBleScanResult);
        } else if (id == R.id.nav_device) {
            showScreen("DeviceFragment", DeviceFragment.class);
        }
        // The drawer is closed for every item, including ids that match no case.
        drawer.closeDrawers();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does it take the
        // default back path.
        if (drawer.isDrawerOpen(findViewById(R.id.nav_view))) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the screen fragment with this tag and hides the other screens. The fragment is made
     * the first time, the database screen in the container R.id.DatabaseFragment (where
     * findFragmentById finds it), the others in R.id.screen_frame.
     * The app's title comes back; the archive screen sets its own after.
     */
    public Fragment showScreen(String tag, Class<? extends Fragment> type) {
        FragmentManager fm = getFragmentManager();
        Fragment screen = fm.findFragmentByTag(tag);
        FragmentTransaction transaction = fm.beginTransaction();
        // Dialog fragments are skipped, so an open BLE list stays visible while the screens change
        // under it.
        for (Fragment other : fm.getFragments()) {
            if (other != screen && !(other instanceof DialogFragment)) {
                transaction.hide(other);
            }
        }
        // On the first request the screen is built through its no-argument constructor; a failure
        // there becomes an IllegalStateException.
        if (screen == null) {
            try {
                screen = type.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            transaction.add(type == DatabaseFragment.class ? R.id.DatabaseFragment : R.id.screen_frame, screen, tag);
        }
        transaction.show(screen).commit();
        // The commit runs now, so the returned fragment is already attached when a caller uses it,
        // as the archive branch does straight away.
        fm.executePendingTransactions();
        setTitle(R.string.app_name);
        invalidateOptionsMenu();
        return screen;
    }

    public SqlContent getSqlContent() {
        return sqlContent;
    }

    /** Reloads the database screen's list and the options menu; also called when the device link changes. */
    public void RefreshData() {
        // The database screen is found by its container and the device screen by its tag; a screen
        // not yet made is skipped, so this is harmless early on.
        DatabaseFragment databaseFragment = (DatabaseFragment) getFragmentManager().findFragmentById(R.id.DatabaseFragment);
        if (databaseFragment != null) {
            databaseFragment.RefreshData();
        }
        DeviceFragment deviceFragment = (DeviceFragment) getFragmentManager().findFragmentByTag("DeviceFragment");
        if (deviceFragment != null) {
            deviceFragment.refreshDevice();
        }
        invalidateOptionsMenu();
    }

    public void toastMessage(String message) {
        // Safe to call from any thread, because the toast is posted to the UI thread.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    public void SaveCrcPreference(boolean crcCheck) {
        // Updates the static at once and stores the value under the key Options.load reads, so it
        // survives a restart; apply writes in the background.
        Options._CRC_CHECK = crcCheck;
        getPreferences(MODE_PRIVATE).edit().putBoolean("_CRC_CHECK", crcCheck).apply();
    }

    /** The device chosen in the BLE list: it is connected. */
    public void setBleFilter(DeviceDescription device) {
        bleFilter = device;
        Devices.connectBle(this, device.Address);
    }

    public void clearBleFilter() {
        bleFilter = null;
        Devices.disconnectBle();
    }

    public DeviceDescription getBleFilter() {
        return bleFilter;
    }

    /** Ends the scan of the BLE list; a chosen device stays connected. */
    public void setDefaultScanMode() {
        // Emptying the list makes the next scan start with no known devices.
        Devices.stopBleScan();
        bleDevices.clear();
    }

    private void onBleScanResult(String name, String address, int rssi) {
        // Addresses are matched ignoring case. A device already listed keeps its first name and
        // rssi: a second report of the same address at -50 leaves the -60 entry as it was.
        boolean known = false;
        for (DeviceDescription device : bleDevices) {
            known |= device.Address.equalsIgnoreCase(address);
        }
        if (!known) {
            bleDevices.add(new DeviceDescription(name, address, rssi, false));
        }
        // With no dialog open the device is still recorded and appears the next time the list is
        // sent.
        if (BleDevicesFragment.getInstance() != null) {
            // A copy is sent, so the dialog's list is not changed by later scan results.
            BleDevicesFragment.getInstance().updateData(new ArrayList<>(bleDevices));
        }
    }

    private void startLocation() {
        for (String permission : PERMISSIONS) {
            // If any permission is missing it requests both and returns;
            // onRequestPermissionsResult calls this again after a grant.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS, 1);
                return;
            }
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only enabled providers are asked, each for updates at most every 10000 ms and after 10 m
        // of movement.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 10000, 10, locationListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; startLocation then checks both permissions again
        // before it listens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        }
    }
}
