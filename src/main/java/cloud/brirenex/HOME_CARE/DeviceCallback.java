/*
 * Receives Bluetooth LE GATT events for a device and routes them to the rest of the app.
 * Connection changes are broadcast through the BluetoothLeService and reported to the
 * DeviceManager. Successful service discovery calls DeviceManager.on_connect. Write,
 * descriptor-write, read and notification results go to the Device_SM_Flow, which moves its
 * operation sequence on. One shared instance is handed out by getDeviceCallback, so every caller
 * shares its flow, serial number and simulated readings. setMdevice_sm_flow must be called before
 * any notification arrives, because onCharacteristicChanged uses the flow directly.
 */
package cloud.brirenex.HOME_CARE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

public class DeviceCallback extends BluetoothGattCallback {


    private final static String TAGm = "TAG_SCAN";
    /**
     * Borrows BluetoothLeService's simple name, so connection log lines written here appear under
     * that service's tag.
     */
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    public final static String ACTION_GATT_CONNECTED = "com.brirenex.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.brirenex.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.brirenex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private boolean raw_data_mode = false;

    private Device_SM_Flow mdevice_sm_flow;
    private DeviceManager deviceManager;
    private int mConnectionState = STATE_DISCONNECTED;


    public final static String ACTION_DATA_AVAILABLE = "com.brirenex.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_READ_CALLED = "com.brirenex.bluetooth.le.ACTION_READ_CALLED";
    public final static String ACTION_WRITE_CALLED = "com.brirenex.bluetooth.le.ACTION_WRITE_CALLED";
    public final static String EXTRA_DATA = "com.brirenex.bluetooth.le.EXTRA_DATA";


    private BluetoothLeService service;

    public static final int debug       = 2;
    public static final int ppg       = 4;
    public static int mode = ppg;

    private String serial_number;
    private String device_address;

    private static DeviceCallback single_instance = null;
    /**
     * Incremented in the constructor body, after minstance_number has already copied it, so the
     * first instance records 0.
     */
    private static int instance_number = 0;
    // Captures the count of instances created before this one
    private int minstance_number = instance_number;
    /**
     * Seeded to 98 and 367 in the constructor and afterwards changed only by gnerate_temp_spo2.
     */
    private int mspo2;
    private int mtemp;

    /**
     * The first call creates the instance with the given address. Later calls ignore
     * device_address and only rebind service and deviceManager, so log lines keep showing the
     * first address.
     */
    public static DeviceCallback getDeviceCallback(String device_address, BluetoothLeService service, DeviceManager deviceManager)
    {
        if (single_instance == null)
            single_instance = new DeviceCallback(device_address, service, deviceManager);
        else {
            single_instance.deviceManager = deviceManager;
            single_instance.service = service;
        }
        return single_instance;
    }

    private DeviceCallback(String device_address, BluetoothLeService service, DeviceManager deviceManager)
    {
        instance_number++;
        this.deviceManager = deviceManager;
        this.device_address = device_address;
        this.service = service;
        this.mspo2 = 98;
        this.mtemp = 367;
        Log.i(TAGm, "DeviceCallback constructor instance number = " + String.valueOf(minstance_number));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The status argument is not checked. A connected state broadcasts ACTION_GATT_CONNECTED
        // and then starts discovery, whose result arrives in onServicesDiscovered. States other
        // than connected and disconnected are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
            Log.i(TAGm,device_address+ "onConnectionStateChange connected");

            String intentAction = ACTION_GATT_CONNECTED;
            mConnectionState = STATE_CONNECTED;
            service.broadcastUpdate(intentAction);
            Log.i(TAG, "Connected to GATT server.");
            // Attempts to discover services after successful connection.
            Log.i(TAG, "Attempting to start service discovery:" +
                    gatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAGm,device_address+ "onConnectionStateChange disconnected");
            String intentAction = ACTION_GATT_DISCONNECTED;
            // The manager is told about the disconnect before ACTION_GATT_DISCONNECTED is
            // broadcast.
            deviceManager.on_disconnect();
            mConnectionState = STATE_DISCONNECTED;
            Log.i(TAG, "Disconnected from GATT server.");
            service.broadcastUpdate(intentAction);
        }
    }


    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(TAGm,device_address+ "onServicesDiscovered" + String.valueOf(status)+String.valueOf(BluetoothGatt.GATT_SUCCESS));
        // Only GATT_SUCCESS reaches on_connect. On a failed discovery the status is logged and the
        // manager is not told.
        if(status == BluetoothGatt.GATT_SUCCESS) {

            deviceManager.on_connect();

        }
        else {
            Log.i(TAGm, "GATT STATUS: " + String.valueOf(status)+" address: "+ device_address);
        }
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic wcharacteristic, int status)  {
        Log.i(TAGm, device_address + "onCharacteristicWrite");
        // Every write completion advances the flow with true, whatever the status value is.
        if(mdevice_sm_flow != null) {
            mdevice_sm_flow.do_next_operation(true);
        }

    }



    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
        Log.i(TAGm, device_address + "onDescriptorWrite"+" status = "+String.valueOf(status));
        // Descriptor writes advance the flow the same way as characteristic writes, and their
        // status is only logged.
        if(mdevice_sm_flow != null) {
            mdevice_sm_flow.do_next_operation(true);
        }
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){

        Log.i(TAGm, device_address + "onCharacteristicRead");
        // The characteristic is passed to on_read without looking at status.
        if(mdevice_sm_flow != null) {
            mdevice_sm_flow.on_read(characteristic);
        }

    }



    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        Log.i(TAGm, "onCharacteristicChanged instance number = " + String.valueOf(minstance_number));
        // Each notification is handed straight to the flow's on_notify.
        mdevice_sm_flow.on_notify(characteristic);
    }

    public void setMdevice_sm_flow(Device_SM_Flow device_sm_flow) {
        this.mdevice_sm_flow = device_sm_flow;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    // Random walk of simulated temperature and SpO2 values within fixed bounds
    private void gnerate_temp_spo2() {
        double random_temp = Math.random();
        double random_spo = Math.random();
        if (random_temp < 0.2)
            mtemp--;
        else if (random_temp > 0.8)
            mtemp++;
        if (random_spo < 0.2)
            mspo2--;
        else if (random_spo > 0.8)
            mspo2++;
        // Each call moves each value by at most one step: down with probability 0.2, up with 0.2,
        // unchanged otherwise. Example: mtemp 369 with random_temp 0.9 becomes 370 and is clamped
        // back to 369.
        if (mtemp < 364)
            mtemp = 364;
        if (mtemp > 369)
            mtemp = 369;
        if (mspo2 < 96)
            mspo2 = 96;
        if (mspo2 > 99)
            mspo2 = 99;
    }
}
