/*
 * Scans for nearby Bluetooth LE devices that advertise the Bio Beat service and lets the user pick
 * one. onResume() starts a scan, which a handler stops after SCAN_PERIOD; onPause() stops it early
 * and empties the list. Scan results are added to DeviceListAdapter on the UI thread. Tapping a
 * device stores its address and name in default shared preferences under "address" and
 * "watch_name", then opens RenameActivity. The title, description and retry button show whether a
 * scan is running and whether anything was found.
 */
package cloud.brirenex.HOME_CARE;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public class DeviceScanActivity extends AppCompatActivity implements DeviceListAdapter.ListItemClickListener {
    Context ctx;
    private DeviceListAdapter mLeDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from startLeScan until either stop path runs.
     */
    private boolean mScanning;
    private Handler mHandler;
    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;

    private TextView description, title;
    private ProgressBar progress;
    private Button scan;
    private static final String TAG = "mga DeviceScanActivity";
    private final static int MY_PERMISSION_RESPONSE = 42;

    /**
     * Filter passed to startLeScan, so only devices advertising this service UUID are reported.
     */
    private final UUID[] uuids = new UUID[]{
            BluetoothLeService.UUID_BIO_BEAT_SERVICE,
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activitiy_scan);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        scan = (Button) findViewById(R.id.scan);
        // Hidden while a scan runs; both stop paths show it again so the user can rescan.
        scan.setVisibility(View.INVISIBLE);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(true);
            }
        });
        title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.searching));
        description = (TextView) findViewById(R.id.description);
        description.setText(getString(R.string.searching_description));
        progress = (ProgressBar) findViewById(R.id.progress);
        progress.setProgress(0);


        // Created on the UI thread, so the delayed stop runnable and the UI updates it makes run
        // there.
        mHandler = new Handler();
        getIntent();


        // Finish when BLE is not supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Location permission check
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w("BleActivity", "Location access not granted!");
            // The request is asynchronous; onCreate continues and sets up the adapter without
            // waiting for the answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_RESPONSE);

        }

            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                finish();
                // Returning here leaves mLeDeviceListAdapter unset, and the activity is already
                // finishing.
                return;
            }
            else {

                RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.deviceList);
                LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
                mRecyclerView.setLayoutManager(mLinearLayoutManager);
                mLeDeviceListAdapter = new DeviceListAdapter(this);
                mRecyclerView.setAdapter(mLeDeviceListAdapter);
                Log.i(TAG, "onCreate");
            }

    }

    public Context getCtx() {
        return ctx;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names against every running service the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true scan");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", "false scan");
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume 1");

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The enable dialog does not block; scanLeDevice(true) below still runs, and a
                // cancel in the dialog finishes the activity in onActivityResult.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        scanLeDevice(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // Other request codes and results go to the superclass.
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            Log.i(TAG, "onActivityResult");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanLeDevice(false);
        // The list is emptied so each resume starts a fresh scan with no stale devices.
        mLeDeviceListAdapter.clear();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onBackPressed() {
        // Back opens PairingActivity instead of the default finish.
        Intent intent = new Intent(this, PairingActivity.class);
        startActivity(intent);
    }

    @Override
    public void onListItemClick(BluetoothDevice device) {
            Log.i(TAG, "onListItemClick 1");

        // A null device is ignored and the scan continues.
        if (device != null) {
            // remember the chosen device
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString("address", device.getAddress())
                    .apply();

            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString("watch_name", device.getName())
                    .apply();
            final Intent intent = new Intent(this, RenameActivity.class);
            intent.putExtra("DEVICE_NAME", device.getName());
            // The scan stops before leaving; the pending timed stop is cleared later when onPause
            // calls scanLeDevice(false).
            if (mScanning) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mScanning = false;
            }


            Log.i(TAG, "onListItemClick 2");
            startActivity(intent);
            Log.i(TAG, "onListItemClick 3");

        }
    }


    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Scan callbacks can arrive off the UI thread, so adapter changes are posted
                    // to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("mga", "onLeScan run!");
                            mLeDeviceListAdapter.addDevice(device);
                        }
                    });
                }
            };

    /**
     * With enable true, posts a stop after 10000 ms and then starts the filtered scan. With enable
     * false, stops at once and shows the result text. Calling true twice queues two timed stops,
     * and both fire.
     */
    private void scanLeDevice(final boolean enable) {
        Log.i(TAG, "scanLeDevice 1");
        if (enable) {
            Log.i(TAG, "scanLeDevice 2");
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    // Any result at all switches to the choose-device text; zero results show the
                    // error text.
                    if (mLeDeviceListAdapter.getItemCount() > 0) {
                        title.setText(getString(R.string.choose_device));
                        description.setText(getString(R.string.choose_device_description));
                    } else {
                        title.setText(getString(R.string.error));
                        description.setText(getString(R.string.no_device_found_description));
                    }
                    scan.setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();
                    Log.i(TAG, "scanLeDevice in  mHandler");

                }
            }, SCAN_PERIOD);

            mScanning = true;
            Log.i(TAG, "scanLeDevice 3");
            title.setText(getString(R.string.searching));
            description.setText(getString(R.string.searching_description));
            scan.setVisibility(View.INVISIBLE);
            mBluetoothAdapter.startLeScan(uuids,mLeScanCallback);
        } else {
            // An early stop shows the same end-of-scan text as the timed stop, and drops the
            // timed stop so it can't cut a later scan short.
            mHandler.removeCallbacksAndMessages(null);
            mScanning = false;
            Log.i(TAG, "scanLeDevice 4");
            if (mLeDeviceListAdapter.getItemCount() > 0) {
                title.setText(getString(R.string.choose_device));
                description.setText(getString(R.string.choose_device_description));
            } else {
                title.setText(getString(R.string.error));
                description.setText(getString(R.string.no_device_found_description));
            }
            scan.setVisibility(View.VISIBLE);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        Log.i(TAG, "scanLeDevice 5");
        invalidateOptionsMenu();
    }


}
