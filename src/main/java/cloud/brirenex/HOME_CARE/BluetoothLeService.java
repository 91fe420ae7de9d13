/*
 * Runs as a started, sticky Android service that owns the cloud connection and, once a watch
 * address is stored in default preferences, the watch link. onCreate opens the append-mode log
 * files, builds CloudManager and ForeBack, registers a receiver for four app-internal actions and
 * starts the cloud connection. onStartCommand then creates and connects the DeviceManager, but
 * only on the first start that finds an address. Screens drive the service through those
 * broadcasts, and it answers with broadcasts such as the cloud status. The two log writers are
 * static so CloudManager and Utils.print2log can write to them without holding the service.
 */
package cloud.brirenex.HOME_CARE;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.UUID;

/**
 * Keeps the link to the paired watch and the cloud while the app runs. Started by
 * DeviceControlActivity; the screens talk to it with broadcasts.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    public static final UUID UUID_BIO_BEAT_SERVICE = UUID.fromString("6e40c000-5b2e-4c6e-9a1d-0b10b1be0a70");
    public static final UUID UUID_BIO_BEAT_CHARACTERISTIC = UUID.fromString("6e40c001-5b2e-4c6e-9a1d-0b10b1be0a70");
    // client characteristic configuration descriptor
    public static final UUID UUID_BIO_BEAT_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String ACTION_CLOUD_STATUS = "com.brirenex.bluetooth.le.ACTION_CLOUD_STATUS";

    /**
     * Shared by every writer. When opening failed the field is null, and print2log then drops the
     * line.
     */
    public static Writer log_file_ble;
    public static Writer log_file_cloud;

    /**
     * CloudManager reads device_manager and fore_back directly and calls them from its main-thread
     * posts.
     */
    public CloudManager cloud_manager;
    /**
     * Stays null until onStartCommand sees a stored address, so the receiver below checks it
     * before each use.
     */
    DeviceManager device_manager;
    ForeBack fore_back;

    @Override
    public void onCreate() {
        super.onCreate();
        // The logs open first because CloudManager's status callback writes to log_file_cloud.
        reopen_logs();
        cloud_manager = new CloudManager(this);
        fore_back = new ForeBack(this);
        // Screens and Utils.disconnectDevice send these four actions. onDestroy unregisters the
        // receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brirenex.bluetooth.le.ACTION_INTERVAL_CHANGE");
        filter.addAction("com.brirenex.bluetooth.le.ACTION_SERVICE_DISCONNECT");
        filter.addAction("com.brirenex.bluetooth.le.ACTION_GET_CLOUD_STATUS");
        filter.addAction("com.brirenex.bluetooth.le.ACTION_ACTIVITY_ON_DESTROY");
        registerReceiver(mReceiver, filter);
        // With no keystore this returns at once and the status stays null, so
        // broadcast_cloud_status then sends "null".
        cloud_manager.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = PreferenceManager.getDefaultSharedPreferences(this).getString("address", null);
        // The null check stops repeated start commands from making a second DeviceManager. With no
        // stored address nothing connects until a later start after pairing.
        if (device_manager == null && address != null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            device_manager = new DeviceManager(address, this, bluetoothManager.getAdapter(), this);
            device_manager.connect();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, but this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("HOME_CARE_2", "service onDestroy");
        unregisterReceiver(mReceiver);
        cloud_manager.disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    /**
     * Opens the BLE and cloud log files of the files folder again, for appending.
     */
    public void reopen_logs() {
        log_file_ble = open_log(log_file_ble, "ble_log.txt");
        log_file_cloud = open_log(log_file_cloud, "cloud_log.txt");
    }

    /**
     * Closes the previous writer first, so a repeated reopen_logs does not keep the old handle
     * open. The true argument makes FileWriter append. On IOException the field becomes null and
     * later lines are skipped.
     */
    private Writer open_log(Writer old, String name) {
        try {
            if (old != null)
                old.close();
            return new FileWriter(new File(getFilesDir(), name), true);
        } catch (IOException e) {
            Log.w(TAG, "can't open " + name, e);
            return null;
        }
    }

    public void broadcastUpdate(String action) {
        broadcastUpdate(new Intent(action));
    }

    public void broadcastUpdate(Intent intent) {
        sendBroadcast(intent);
    }

    /**
     * String.valueOf sends the enum's name, or "null" before any status has arrived.
     */
    void broadcast_cloud_status() {
        Intent intent = new Intent(ACTION_CLOUD_STATUS);
        intent.putExtra(DeviceCallback.EXTRA_DATA, String.valueOf(cloud_manager.getStatus()));
        broadcastUpdate(intent);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i("HOME_CARE_2", "service got " + action);
            if ("com.brirenex.bluetooth.le.ACTION_INTERVAL_CHANGE".equals(action)) {
                if (device_manager != null)
                    device_manager.device_interval_from_app();
                // Only the exact string "5" passes true. Any other value, or a missing extra,
                // passes false.
                fore_back.set_for_back("5".equals(intent.getStringExtra(DeviceCallback.EXTRA_DATA)));
            } else if ("com.brirenex.bluetooth.le.ACTION_SERVICE_DISCONNECT".equals(action)) {
                // Without a DeviceManager there is no watch link to close, so the service stops
                // itself directly.
                if (device_manager != null)
                    device_manager.disconnect();
                else
                    stopSelf();
            } else if ("com.brirenex.bluetooth.le.ACTION_GET_CLOUD_STATUS".equals(action)) {
                broadcast_cloud_status();
            } else if ("com.brirenex.bluetooth.le.ACTION_ACTIVITY_ON_DESTROY".equals(action)) {
                // Only writes a timestamped line, to mark in the BLE log when the screen was
                // destroyed.
                Utils.print2log(log_file_ble, DeviceControlActivity.getDateTime() + " activity on destroy");
            }
        }
    };
}
