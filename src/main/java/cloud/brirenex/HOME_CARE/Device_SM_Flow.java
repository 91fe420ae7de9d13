/*
 * Runs a connected BLE device through a queue of GATT operations, one at a time. The constructor
 * looks up characteristics in a single service and queues a serial read, a date write and two
 * notification enables. do_next_operation starts the head of gatt_operations and sets gatt_busy;
 * on_read clears the flag and advances, and operation_done removes the head. The serial read
 * triggers cloud requests whose answers can feed setInterval_cloud and set_device_profile, which
 * queue a write followed by a read-back. Notifications become measurements that are broadcast,
 * logged and handed to the cloud manager, and offline ones are acknowledged with a queued write.
 */
package cloud.brirenex.HOME_CARE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import telvitra.gatt_notify_operation;
import telvitra.gatt_operation;
import telvitra.gatt_read_opration;
import telvitra.gatt_write_ack_operation;
import telvitra.gatt_write_date_opration;
import telvitra.gatt_write_interval_operation;
import telvitra.gatt_write_profile_operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class Device_SM_Flow{

    private DeviceManager mdeviceManager;
    /**
     * Seeded to 367 and 98 in the constructor and changed only by generate_temp_spo2, which keeps
     * them within 364..369 and 96..99.
     */
    private int mtemp;
    private int mspo2;
    protected BluetoothGatt mBluetoothGatt;
    private final BluetoothLeService mservice;
    private BluetoothGattCharacteristic identity_characteristic;
    private BluetoothGattCharacteristic interval_characteristic;
    private BluetoothGattCharacteristic serial_characteristic;
    private BluetoothGattCharacteristic profile_characteristic;
    private BluetoothGattCharacteristic notify_data_characteristic;
    private BluetoothGattCharacteristic date_characteristic;
    private BluetoothGattCharacteristic mcu_ver_characteristic;
    private BluetoothGattCharacteristic ble_ver_characteristic;
    private BluetoothGattCharacteristic offline_characteristic;
    private BluetoothGattCharacteristic offline_ack_characteristic;

    /**
     * Set by either version read. While it is false, every online notification of 18 or more bytes
     * queues both version reads again.
     */
    private boolean versions_read;

    /**
     * Last value read back from the profile characteristic. set_device_profile compares incoming
     * values with it to skip writes that would change nothing.
     */
    public byte[] profile;

    private boolean profile_arrived;
    /**
     * True from the start of an operation until a read callback, a cancel, or the 5 s retry clears
     * it. It guards against two GATT operations being in flight at once.
     */
    public boolean gatt_busy;
    /**
     * Incremented on every start. The 5 s retry compares a snapshot of it to tell whether the
     * queue moved in the meantime.
     */
    private int operations_started;

    public static final String BIO_BEAT_IDENTITY_CHARACTERISTIC = "383c14a0-cabf-4cd9-9fe1-cfa7faae93df";     // UUID_BIO_BEAT_IDENTITY_CHARACTERISTIC
    public static final String BIO_BEAT_PROFILE_CHARACTERISTIC = "66138806-2025-4157-aced-8339190cdeee";      // UUID_BIO_BEAT_PROFILE_CHARACTERISTIC
    public static final String BIO_BEAT_SERIAL_CHARACTERISTIC = "0563f71e-5302-4201-84ff-cb0a93bacf1f";       // UUID_BIO_BEAT_SERIAL_CHARACTERISTIC
    public static final String BIO_BEAT_INTERVAL_CHARACTERISTIC = "eaed827d-be29-4bd2-b564-1e394f884d4a";     // UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC
    public static final String BIO_BEAT_DATE_CHARACTERISTIC = "00002a08-0000-1000-8000-00805f9b34fb";         // UUID_BIO_BEAT_DATE_CHARACTERISTIC
    public static final String BIO_BEAT_ECG_CHARACTERISTIC = "d77fd63d-7fa6-44d5-b0b1-9d070599ebbd";
    public static final String BIO_BEAT_OFFLINE_CHARACTERISTIC = "b68088c1-4898-41b0-9718-2430740bdac4";     // UUID_BIO_BEAT_OFFLINE_CHARACTERISTIC
    public static final String BIO_BEAT_OFFLINE_ACK = "7c27a0a2-5bd7-4fb7-9e14-516261045f19";                // UUID_BIO_BEAT_OFFLINE_ACK
    public static final String BIO_BEAT_MCU_VERSION_CHARACTERISTIC = "916a0b8f-2b58-436e-ac95-3a9cbb91bbc3";// UUID_BIO_BEAT_MCU_VERSION_CHARACTERISTIC
    public static final String BIO_BEAT_BLE_VERSION_CHARACTERISTIC = "bb73d26e-f9cb-4a2f-9942-69946974fc2a";// UUID_BIO_BEAT_BLE_VERSION_CHARACTERISTIC

    /**
     * UUID.fromString parses these when the class is loaded. A malformed string would fail class
     * initialisation with IllegalArgumentException.
     */
    public static final UUID UUID_BIO_BEAT_IDENTITY_CHARACTERISTIC= UUID.fromString(BIO_BEAT_IDENTITY_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_PROFILE_CHARACTERISTIC= UUID.fromString(BIO_BEAT_PROFILE_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_SERIAL_CHARACTERISTIC= UUID.fromString(BIO_BEAT_SERIAL_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC= UUID.fromString(BIO_BEAT_INTERVAL_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_DATE_CHARACTERISTIC= UUID.fromString(BIO_BEAT_DATE_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_ECG_CHARACTERISTIC= UUID.fromString(BIO_BEAT_ECG_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_OFFLINE_CHARACTERISTIC= UUID.fromString(BIO_BEAT_OFFLINE_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_OFFLINE_ACK= UUID.fromString(BIO_BEAT_OFFLINE_ACK);
    public static final UUID UUID_BIO_BEAT_MCU_VERSION_CHARACTERISTIC= UUID.fromString(BIO_BEAT_MCU_VERSION_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_BLE_VERSION_CHARACTERISTIC= UUID.fromString(BIO_BEAT_BLE_VERSION_CHARACTERISTIC);


    /**
     * Requested intervals from the two sources. 0 means no request, and interval_cloud stays 0
     * until setInterval_cloud is called.
     */
    private int interval_app;
    private int interval_cloud;

    /**
     * FIFO of pending operations. The head is the one running, and it stays in place until
     * operation_done removes it.
     */
    ArrayList<gatt_operation> gatt_operations;
    /**
     * Interval last read back from the device, not the last one written. It stays 0 until an
     * interval read completes.
     */
    public int interval;

    /**
     * Requires service discovery to have finished. BluetoothGatt.getService returns null for an
     * unknown service, and each lookup chain would then throw NullPointerException.
     */
    public Device_SM_Flow(BluetoothGatt mBluetoothGatt, DeviceManager mdeviceManager, BluetoothLeService mservice,DeviceCallback callback) {
        this.mBluetoothGatt = mBluetoothGatt;

        // Done before on_device_connect, so the callback already holds this instance when the
        // first operation is started at the end of the constructor.
        callback.setMdevice_sm_flow(this);
        this.identity_characteristic=mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_IDENTITY_CHARACTERISTIC);
        this.interval_characteristic=mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC);
        this.serial_characteristic=mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_SERIAL_CHARACTERISTIC);
        this.profile_characteristic=mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_PROFILE_CHARACTERISTIC);
        this.notify_data_characteristic=mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(BluetoothLeService.UUID_BIO_BEAT_CHARACTERISTIC);
        this.date_characteristic=mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_DATE_CHARACTERISTIC);
        this.mcu_ver_characteristic=mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_MCU_VERSION_CHARACTERISTIC);
        this.ble_ver_characteristic=mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_BLE_VERSION_CHARACTERISTIC);
        this.offline_characteristic=mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_OFFLINE_CHARACTERISTIC);
        this.offline_ack_characteristic=mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_OFFLINE_ACK);
        this.mdeviceManager = mdeviceManager;
        this.mspo2 = 98;
        this.mtemp = 367;
        this.mservice = mservice;

        versions_read=false;
        profile_arrived=false;
        gatt_busy =false;

        interval_app =0;
        interval_cloud =0;
        interval=0;

        // The queue must exist before on_device_connect appends to it.
        gatt_operations =new ArrayList<gatt_operation>();
        on_device_connect();

    }

    /**
     * Queues serial, date and both notification enables in that order; check_interval_2_set may
     * then append an interval write and read. If it does, it already starts the serial read. The
     * final call then finds gatt_busy set and posts a 5 s retry instead.
     */
    public void on_device_connect(){
        gatt_operations.add(new gatt_read_opration(serial_characteristic,mBluetoothGatt,this,"serial"));
        gatt_operations.add(new gatt_write_date_opration(date_characteristic,mBluetoothGatt,this,"date"));

        gatt_operations.add(new gatt_notify_operation(notify_data_characteristic,mBluetoothGatt,this,"online data"));
        gatt_operations.add(new gatt_notify_operation(offline_characteristic,mBluetoothGatt,this,"offline data"));

        Log.i("interval","on connect");
        check_interval_2_set();
        do_next_operation(false);
    }

    /**
     * DeviceControlActivity.isVisible is read at each call, so the app side asks for 5 while the
     * activity is shown and 300 otherwise.
     */
    private void setInterval_app(){

        if(DeviceControlActivity.isVisible)
            interval_app =5;
            else
            interval_app =300;
        Log.i("interval","from app "+String.valueOf(interval_app));
    }

    /**
     * Stores the cloud request and recomputes at once, so a cloud answer can queue an interval
     * write immediately.
     */
    public void setInterval_cloud(int param){

        interval_cloud =param;
        Log.i("interval","from cloud "+String.valueOf(interval_cloud));
        check_interval_2_set();
    }

    /**
     * Combines both sources: a 5 from either wins, and otherwise only a cloud 300 gives 300.
     * Example: activity hidden (app 300) with cloud 0 gives 0, so nothing is written. The same app
     * value with cloud 300 gives 300, and any other cloud value such as 60 gives 0.
     */
    public void check_interval_2_set(){
        setInterval_app();
        int interval2set =0;

        if(interval_app ==5||interval_cloud ==5)
            interval2set =5;            // interval 5 is always 5 from cloud or app.
        else{
            if(interval_cloud ==300)    // interval 300 is set through the cloud.
                interval2set =300;
        }
        set_device_interval(interval2set);

    }
    /**
     * 0 means no request, and a value equal to the last read-back interval is skipped. Otherwise a
     * write is queued and then a read, so interval is refreshed from what the device actually
     * holds.
     */
    private void set_device_interval(int param) {
        Log.i("interval","set_device_interval");

        if(param==0||param== interval){
            Log.i("interval","didn't change interval = "+String.valueOf(interval));
            return;}

        gatt_operations.add(new gatt_write_interval_operation(interval_characteristic,mBluetoothGatt,this,"interval",param));
        gatt_operations.add(new gatt_read_opration(interval_characteristic,mBluetoothGatt,this,"interval"));
        do_next_operation(false);
    }

    /**
     * Takes the text from Utils.bytes2String, strips all whitespace and parses it as base 16. If
     * that text is "01 2C", the digits "012C" give "300". Empty text, or a value above 7FFFFFFF
     * such as "FFFFFFFF", makes Integer.parseInt throw NumberFormatException.
     */
    public static String dec_string_from_bytes(byte[] ID){
        int i=Integer.parseInt(Utils.bytes2String(ID).replaceAll("\\s+",""),16);
        return String.valueOf(i);
    }

    /**
     * Drops the finished head. A canceled step always starts the next one; otherwise it starts only
     * if gatt_busy is already false, covering a callback that returned before the head was removed.
     */
    public  void operation_done(int step) {
        // Assumes the head is the operation that just finished. On an empty queue remove(0) throws
        // IndexOutOfBoundsException.
        gatt_operations.remove(0);
        if(step==gatt_operation.GATT_OPERATION_CANCELED)
                do_next_operation(true);
            else{
            if(!gatt_busy){
                Log.i("gatt_operation ","call back returned before operation removed");
                do_next_operation(false);
            }
        }
    }

    /**
     * Runs the head of the queue only when no other GATT operation is in flight. allow_busy=true
     * clears the busy flag first, which is how read callbacks and the 5 s retry (when nothing has
     * started meanwhile) release the queue.
     */
    public void do_next_operation(boolean allow_busy){

        Log.i("gatt_operation ","do_next_operation cancel_busy = "+String.valueOf(allow_busy));
        if(allow_busy)
            gatt_busy=false;
        if(gatt_busy){
            // While busy, retry on the main looper after 5000 ms. Only when no operation has started
            // in those 5 s, so the callback of the one in flight was lost, is the flag forced clear.
            final int started = operations_started;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        Log.i("gatt_operation ","busy handler done");
                        do_next_operation(started == operations_started);
                }
            }, 5000);
            Log.i("gatt_operation ","do_next_operation busy");
            return;
        }
        // With an empty queue the flag stays clear, so the next enqueue followed by
        // do_next_operation(false) starts at once.
        if(gatt_operations.size()==0){
            Log.i("gatt_operation ","no operation todo");
            return;
        }
        // A null head is left in place and nothing starts, so every later call returns here until
        // it is removed.
        if(gatt_operations.get(0)==null){
            Log.i("gatt_operation ","gatt_operations.get(0) == null but gatt_operations.size() =  "+String.valueOf(gatt_operations.size()));
            return;

        }
        // Busy and the counter are set before do_operation. If the operation calls back
        // synchronously and clears the flag, that clear is not overwritten afterwards.
        gatt_busy=true;
        operations_started++;
        gatt_operations.get(0).do_operation();
    }

    public void set_device_profile(byte[] gatt_value){

        // A null value is ignored, as is one equal to the last read-back profile. Before any
        // profile read, profile is null, so the first non-null value is always written.
        if(gatt_value!=null&&!Arrays.equals(gatt_value,profile))
        {
            gatt_operations.add(new gatt_write_profile_operation(profile_characteristic,mBluetoothGatt,this,"profile",gatt_value));
            gatt_operations.add(new gatt_read_opration(profile_characteristic,mBluetoothGatt,this,"profile"));
            do_next_operation(false);
            profile_arrived=true;
        }
    }
    public void check_device_pid() {


    }

    public void get_device_crt() {

    }

    public void check_device_crt() {

    }

    // query the server about the patient
    public void get_patient_data() {
        Log.i("mprofile","check profile");
        // Integer.valueOf needs the decimal serial that on_read stores before calling this. A
        // serial that is unset or not decimal throws NumberFormatException.
        mservice.cloud_manager.patient_data_req(Integer.valueOf(mdeviceManager.getSerial_number()));
    }

    public void get_patient_interval(){
        Log.i("mprofile","check interval");
        // Uses the same serial rule as get_patient_data. The reply can reach setInterval_cloud,
        // which recomputes the interval.
        mservice.cloud_manager.patient_interval_req(Integer.valueOf(mdeviceManager.getSerial_number()));
    }

    /**
     * Dispatches on the characteristic UUID. Any read, including one with an unmatched UUID, ends
     * by releasing the busy flag and starting the next head.
     */
    public void on_read( BluetoothGattCharacteristic characteristic) {
        Log.i("gatt_operation ","on read");

        byte[] gatt_value  = characteristic.getValue();
        if(characteristic.getUuid().equals(UUID_BIO_BEAT_SERIAL_CHARACTERISTIC)) {


            // Stored as decimal text, which both cloud requests below parse back to an int. It
            // must therefore be set before they are called.
            mdeviceManager.setSerial_number(dec_string_from_bytes(gatt_value));

            Context cntx =mservice.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
            prefs.edit().putString("serial", mdeviceManager.getSerial_number()).apply();

            get_patient_data();
            get_patient_interval();

        }
        else if(characteristic.getUuid().equals(UUID_BIO_BEAT_PROFILE_CHARACTERISTIC)) {
            profile= gatt_value;
        }
        else if(characteristic.getUuid().equals(UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC))
            interval=Integer.valueOf(dec_string_from_bytes(gatt_value));
        else if (characteristic.getUuid().equals(UUID_BIO_BEAT_MCU_VERSION_CHARACTERISTIC)) {
            // Decoded as ASCII text and kept in default shared preferences under "mcu version".
            String ver = Utils.bytes2asci(characteristic.getValue());

            Context cntx =mservice.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
            prefs.edit().putString("mcu version", ver).apply();

            Log.i("Device_SM_Flow", mdeviceManager.address + " on_gatt_event read mcu version" + ver);
            versions_read=true;
        }

        else if (characteristic.getUuid().equals(UUID_BIO_BEAT_BLE_VERSION_CHARACTERISTIC)) {
            String ver = Utils.bytes2asci(characteristic.getValue());

            Context cntx =mservice.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
            prefs.edit().putString("ble version", ver).apply();

            Log.i("Device_SM_Flow", mdeviceManager.address + " on_gatt_event read ble version" + ver);
            // Either version read alone sets the flag, so reading one version is enough to stop
            // the on_notify re-queueing.
            versions_read=true;
        }
        else if (characteristic.getUuid().equals(UUID_BIO_BEAT_DATE_CHARACTERISTIC)) {
            Log.i("gatt_operation","DATE READ "+Utils.bytes2String(gatt_value));
        }
        // The busy flag is cleared with allow_busy=true, but the head is not removed here;
        // operation_done does that.
        do_next_operation(true);

    }

    /**
     * Routes notifications by UUID. Online data goes through a length check, then display, a log
     * file, storage and upload, while offline data goes to receive_offline_data.
     */
    public void on_notify( BluetoothGattCharacteristic characteristic) {

        // online measurement
        if(characteristic.getUuid().equals(BluetoothLeService.UUID_BIO_BEAT_CHARACTERISTIC)){
            Log.i("Device_SM_Flow ", mdeviceManager.address + " on_gatt_event DATA UPLOAD MEASUREMENTS");

            String data2send= Utils.bytes2String(characteristic.getValue());
            // Values shorter than 18 bytes are only logged and never stored or uploaded.
            if(characteristic.getValue().length<18)
                Log.i("Device_SM_Flow ", mdeviceManager.address +"length < 18"+ data2send);
            else
            {
                send_meaurement2activity( data2send);
                Utils.print2log(BluetoothLeService.log_file_ble,DeviceControlActivity.getDateTime()+" "+data2send);

                BB_Measurements bb_measurement=create_bb_measurement( data2send,1);

                // add measurement to data base and queue it for upload
                mservice.cloud_manager.data2db(bb_measurement);
                mservice.cloud_manager.data2upload(bb_measurement,1);
                // if the versions weren't read read them
                if (!versions_read) {
                    gatt_operations.add(new gatt_read_opration(ble_ver_characteristic, mBluetoothGatt, this, "ble ver"));
                    gatt_operations.add(new gatt_read_opration(mcu_ver_characteristic, mBluetoothGatt, this, "mcu ver"));
                    do_next_operation(false);
                }
            }
        }
        else  if(characteristic.getUuid().equals(UUID_BIO_BEAT_OFFLINE_CHARACTERISTIC)){
            receive_offline_data( characteristic);// offline measurement
        }
    }

    /**
     * online_device is 1 for notification data and 0 for offline data. The serial comes from the
     * device manager, and the timestamp is taken on the phone at creation time.
     */
    private BB_Measurements create_bb_measurement( String data2send,int online_device) {
        BB_Measurements bb_measurement = new BB_Measurements();
        bb_measurement.setMeasurement_data(data2send);
        bb_measurement.setOnline_device(online_device);
        bb_measurement.setSerial(mdeviceManager.serial_number);
        String gmt = Utils.getDateTimeGMT();
        // GMT date time with the '-' separators removed, read as a number
        long app_timestamp = Long.parseLong(TextUtils.join("", gmt.split("-")));
        bb_measurement.setApp_timestamp(app_timestamp);
        return bb_measurement;
    }

    /**
     * Unlike online data, offline data has no length check and is stored with online_device 0 but
     * not passed to data2upload. The ack is queued after storage.
     */
    public void receive_offline_data(BluetoothGattCharacteristic characteristic){

        String data2send= Utils.bytes2String(characteristic.getValue());
        Utils.print2log(BluetoothLeService.log_file_ble,DeviceControlActivity.getDateTime()+" "+data2send);
        BB_Measurements bb_measurement=create_bb_measurement(data2send,0);
        mservice.cloud_manager.data2db(bb_measurement);
        write_offline_ack();        // tell the device we got the data.
    }

    private void write_offline_ack() {
        // The ack joins the back of the queue, so it runs only after every operation queued before
        // it.
        gatt_operations.add(new gatt_write_ack_operation(offline_ack_characteristic,mBluetoothGatt,this," offline ack"));
        do_next_operation(false);
    }

    private void send_meaurement2activity(String data2send) {
        // Action and extra names form the contract with the receiver of ACTION_DATA_AVAILABLE.
        // Changing either string breaks delivery.
        final Intent intent = new Intent("com.brirenex.bluetooth.le.ACTION_DATA_AVAILABLE");
        intent.putExtra("com.brirenex.bluetooth.le.EXTRA_DATA", data2send);
        mservice.broadcastUpdate(intent);
    }


    /**
     * Random walk: for each value a draw below 0.2 steps down and one above 0.8 steps up,
     * otherwise it is unchanged. The result is then clamped. Example: mtemp 364 with a draw of 0.1
     * becomes 363, and the clamp returns it to 364.
     */
    private void generate_temp_spo2(){


        double rand_temp = Math.random();
        double rand_spo2 = Math.random();

        double v = 0.2;
        if(rand_temp<v)
            mtemp--;
        else
        if(rand_temp>1-v)
            mtemp++;
        if(rand_spo2<v)
            mspo2--;
        else
        if(rand_spo2>1-v)
            mspo2++;

        if(mtemp<364)
            mtemp =364;
        if(mtemp>369)
            mtemp =369;

        if(mspo2<96)
            mspo2=96;
        if(mspo2>99)
            mspo2=99;


    }
}
