/*
 * Manages one Bluetooth LE device's GATT connection for BluetoothLeService. connect() posts
 * connectGatt with autoConnect to the main thread, and DeviceCallback then reports link changes
 * through on_connect() and on_disconnect(). The first on_connect() builds a Device_SM_Flow and
 * hands it to the callback, and later connects reuse that flow. disconnect() either closes at once
 * or sets toclose so the next on_disconnect() closes, and closing always stops the service.
 * device_data_set() must run after a connect has built the flow, and it installs the Th_Checker
 * that checek_alert() uses to track a one-bit alert state.
 */
package cloud.brirenex.HOME_CARE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class DeviceManager{
    /**
     * Assigned only inside the posted main-thread runnable, so it stays null until that runs;
     * close() resets it to null.
     */
    protected BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;
    // 0 = disconnected, 1 = connecting, 2 = connected
    public int mConnectionState = 0;
    public String address;
    private DeviceCallback deviceCallback;
    private BluetoothDevice mdevice;
    private String TAG;
    private Context context;
    private BluetoothLeService mservice;
    /**
     * Set by disconnect() on a live link so that the asynchronous on_disconnect() closes the
     * connection instead of letting autoConnect reconnect.
     */
    private boolean toclose = false;
    /**
     * Holds the device address until setSerial_number() replaces it.
     */
    protected String serial_number;
    /**
     * Created on the first on_connect() and kept across reconnects.
     */
    private Device_SM_Flow mdevice_sm_flow;
    private Th_Checker th_checker;
    /**
     * Alert latch used by checek_alert(): 0 means no alert is open, 1 means an alert has been
     * reported and not yet cleared.
     */
    private int alert_status;

    public static final String BIO_BEAT_IDENTITY_CHARACTERISTIC  = "383c14a0-cabf-4cd9-9fe1-cfa7faae93df";
    public static final String BIO_BEAT_PROFILE_CHARACTERISTIC = "66138806-2025-4157-aced-8339190cdeee";
    public static final UUID UUID_BIO_BEAT_IDENTITY_CHARACTERISTIC = UUID.fromString(BIO_BEAT_IDENTITY_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_PROFILE_CHARACTERISTIC = UUID.fromString(BIO_BEAT_PROFILE_CHARACTERISTIC);
    public int serial_int;
    public DeviceManager(String address,BluetoothLeService mservice, BluetoothAdapter mBluetoothAdapter, Context context) {
        this.mBluetoothAdapter = mBluetoothAdapter;
        this.mConnectionState = 0;
        this.address = address;
        this.serial_number = address;
        this.mservice = mservice;
        // The callback is bound to this manager so that GATT events reach on_connect() and
        // on_disconnect().
        this.deviceCallback = DeviceCallback.getDeviceCallback(address,this.mservice,this);
        this.TAG = "DeviceManager "+address;
        this.context = context;
        this.toclose=false;
        this.serial_int=0;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @return Return true if the connection is initiated successfully. The
     *         connection result is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect() {
        Log.i("connect_func", "connect");
         if (mBluetoothAdapter == null) {
         Log.w("connect_func","BluetoothAdapter not initialized or unspecified address.");
         return false;
         }

         // The remote device is looked up once and cached for later connects.
         if (this.mdevice == null) {
             this.mdevice =
                     mBluetoothAdapter.getRemoteDevice(this.address);
         }

         if (this.mdevice == null) {
             Log.w("connect_func","Device not found.  Unable to connect.");
             Log.i("connect_func","Device not found.  Unable to connect.");
             return false;
         } else {
             Log.i("connect_func",this.mdevice.getAddress()+" my stae: "+this.mConnectionState);
             // States 1 and 2 are refused: the pending connectGatt keeps its autoConnect request.
             if (this.mConnectionState != 0){
                 Log.i("connect_func ", "DOUBLE CONNECT");
                 return false;
             }else{
             Log.d(this.TAG, "0 Trying to create a new connection 0.");
                 // The GATT connection is created on the main thread with autoConnect enabled.
                 Handler mHandler = new Handler(Looper.getMainLooper());
                 mHandler.post(new Runnable() {
                     @Override
                     public void run() {
                         Log.d("connect_func", "in runnable");
                         Log.i("connect_func", "deviceCallback == null - "+String.valueOf(deviceCallback == null));
                         mBluetoothGatt = mdevice.connectGatt(DeviceManager.this.context, true, deviceCallback);

                     }
                 });
                 Log.d("connect_func", "0 Trying to create a new connection 1.");
                 // The state becomes 1 before the posted runnable runs, so a second connect() made
                 // before connectGatt executes still returns false.
                 this.mConnectionState = 1;
                 return true;
             }

         }
    }

    /**
     * Disconnects an existing connection or closes a pending connection. The
     * disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (this.mBluetoothAdapter == null) {
            Log.w(this.TAG,
                    "BluetoothAdapter not initialized");
            Log.i("HOME_CARE_2", "BluetoothAdapter not initialized");
            return;

        }


        Log.i("HOME_CARE_2", "mdevice address" + this.address);
        Log.i("connect_func", "STATE = " + this.mConnectionState);
        // On a live link, disconnect() is asynchronous and closing waits for on_disconnect(); in
        // states 0 and 1, close() runs now, which also ends a pending autoConnect attempt.
        if (this.mConnectionState == 2){
            Log.i("HOME_CARE_2", "ConnectionState == BluetoothLeService.STATE_CONNECTED");
            mBluetoothGatt.disconnect();
            this.toclose = true;
        }else{
            Log.i("HOME_CARE_2", "ConnectionState != BluetoothLeService.STATE_CONNECTED");
             this.close();
        }

    }
    public void on_connect(){
        Log.i("connect_func", "device manager on_connect");
        if (BluetoothLeService.log_file_ble!=null) {
            Utils.print2log(BluetoothLeService.log_file_ble, DeviceControlActivity.getDateTime()+ " gatt connect event");
        }

        // Repeated connect events while already connected are ignored, so the flow is not
        // restarted twice.
        if (this.mConnectionState == 2){
            Log.i("connect_func", "device manager on_connect already connected");
        }
        else {
            this.mConnectionState = 2;
            if (this.mdevice_sm_flow == null) {
                Log.i("connect_func", "device manager on_connect this.mdevice_sm_flow == null");
                this.mdevice_sm_flow = new Device_SM_Flow(mBluetoothGatt,this,this.mservice, deviceCallback);
                this.deviceCallback.setMdevice_sm_flow(this.mdevice_sm_flow);
            }
            else {
                Log.i("connect_func", "device manager on_connect this.mdevice_sm_flow != null");
                // Reconnects after an autoConnect drop resume the existing flow rather than
                // building a new one.
                this.mdevice_sm_flow.on_device_connect();
            }
        }
    }
    public void on_disconnect(){
        Log.i("connect_func", "device manager on_disconnect to close = "+this.toclose);
        // Resetting to 0 lets connect() be called again; when not closing, the GATT object is kept
        // so autoConnect can restore the link.
        this.mConnectionState = 0;
        if (this.toclose){
            this.close();
        }
        else{
            mservice.reopen_logs();
            Utils.print2log(BluetoothLeService.log_file_ble, DeviceControlActivity.getDateTime() + " gatt disconnect event");

        }
    }
    public void close() {
        Log.i("connect_func", "close()");
        Log.i("HOME_CARE_2", "close()");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
            Log.i("connect_func", "device manager on_disconnect mservice.stopSelf()");


        Log.i("HOME_CARE_2", "device manager on_disconnect mservice.stopSelf()");
        // The service is stopped even when no GATT object exists, for example when disconnect()
        // runs before the connect runnable has executed.
        mservice.stopSelf();

    }
    public String getSerial_number(){
        return  this.serial_number;
    }

    public void setSerial_number(String serial_number){
        // This parse runs first, so a non-numeric value such as "A1" throws NumberFormatException
        // before any field changes; "1234" gives serial_int 1234.
        this.serial_int = Integer.valueOf(serial_number);
        this.serial_number = serial_number;
        this.deviceCallback.setSerial_number(serial_number);

    }

    public void device_data_set(byte[] profile_bytes, int[] th_array){
        this.mdevice_sm_flow.set_device_profile(profile_bytes);
        // New thresholds replace any earlier checker.
        this.th_checker =new Th_Checker(th_array);
    }




    public void device_interval_from_app(){
        if (this.mdevice_sm_flow != null){
            Log.i("interval", "from app ");
            // Does nothing until the first connect has created the flow.
            this.mdevice_sm_flow.check_interval_2_set();
        }
    }

    public void device_interval_from_cloud(int interval){
        if (this.mdevice_sm_flow != null){
            this.mdevice_sm_flow.setInterval_cloud(interval);
        }
    }

    // Returns 1 when a measurement crosses a threshold, 2 when an alert clears, otherwise 0.
    public int checek_alert(byte[] measurements_bytes){

        // Trace: with the latch at 0, a crossing returns 1 and sets it to 1, and another crossing
        // returns 1 again. The next clean reading returns 2 and resets the latch to 0, and later
        // clean readings return 0. With no checker installed, the result is always 0.
        if (th_checker != null){
            if (th_checker.check_measurement_th(measurements_bytes)){
                if (alert_status == 0){

                }
                this.alert_status=1;
                return 1;
            }
            else{
                if (this.alert_status == 1){
                    this.alert_status=0;
                    return 2;
                }
            }
        }
        return 0;
    }

}
