/*
 * Drives a connected device through a fixed setup sequence over GATT, then handles the data it
 * streams. flow_state records the current step. on_gatt_event and on_cloud_event each react to the
 * events that step expects, issue the next request and advance the state. The usual order is: read
 * the serial, pass two checks answered locally, write the date and read the profile. It then waits
 * up to five seconds for a cloud profile, enables offline and live notifications, sets a
 * 300-second interval and uploads. Live measurements are broadcast, logged, stored and queued for
 * upload through the service's cloud manager.
 */
package cloud.brirenex.HOME_CARE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Device_SM_Flow_old {

    private final BluetoothLeService mservice;
    protected BluetoothGatt mBluetoothGatt;
    private DeviceManager mdeviceManager;
    /**
     * Current setup step, one of the private step codes; both event handlers switch on it, and a
     * code with no case makes them ignore the event.
     */
    private int flow_state;
    private static final int SEND_AUTH = 3;
    private static final int CHECK_PID =4;
    private static final int CHECK_CRT = 5;
    private static final int CHECK_PROFILE = 6;
    private static final int ASK_FOR_PROFILE = 7 ;
    private static final int OFFLINE_NOTIFY_REGIST = 8;
    private static final int NOTIFY_REGIST = 9;
    private static final int DATA_UPLOAD = 10;
    private static final int INTERVAL_SET = 11;
    private static final int ECG_REGIST = 13;
    private static final int SET_DATE = 12;
    /**
     * Status values on_cloud_event checks; CHECK_PID and CHECK_CRT advance only when cmd is 0 and
     * status is the value for that step.
     */
    public static final int CLOUD_CHECK_ID_RESPONSE = 1;
    public static final int CLOUD_ASK_PROFILE_RESPONSE = 2;
    public static final int CLOUD_CRT_RESPONSE = 3;
    /**
     * Event kinds passed as the status argument of on_gatt_event, not GATT status codes: read,
     * write, descriptor write and notification.
     */
    public static final int GATT_ON_READ = 1;
    public static final int GATT_ON_WRITE = 2;
    public static final int GATT_ON_DES = 3;
    public static final int GATT_ON_NOTIFY = 4;
    public static final String BIO_BEAT_IDENTITY_CHARACTERISTIC = "383c14a0-cabf-4cd9-9fe1-cfa7faae93df";
    public static final String BIO_BEAT_PROFILE_CHARACTERISTIC = "66138806-2025-4157-aced-8339190cdeee";
    public static final String BIO_BEAT_SERIAL_CHARACTERISTIC = "0563f71e-5302-4201-84ff-cb0a93bacf1f";
    public static final String BIO_BEAT_INTERVAL_CHARACTERISTIC = "eaed827d-be29-4bd2-b564-1e394f884d4a";
    public static final String BIO_BEAT_DATE_CHARACTERISTIC = "00002a08-0000-1000-8000-00805f9b34fb";
    public static final String BIO_BEAT_ECG_CHARACTERISTIC = "d77fd63d-7fa6-44d5-b0b1-9d070599ebbd";
    public static final String BIO_BEAT_OFFLINE_CHARACTERISTIC = "b68088c1-4898-41b0-9718-2430740bdac4";
    public static final String BIO_BEAT_OFFLINE_ACK = "7c27a0a2-5bd7-4fb7-9e14-516261045f19";
    public static final UUID UUID_BIO_BEAT_IDENTITY_CHARACTERISTIC = UUID.fromString(BIO_BEAT_IDENTITY_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_PROFILE_CHARACTERISTIC = UUID.fromString(BIO_BEAT_PROFILE_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_SERIAL_CHARACTERISTIC = UUID.fromString(BIO_BEAT_SERIAL_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC = UUID.fromString(BIO_BEAT_INTERVAL_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_DATE_CHARACTERISTIC = UUID.fromString(BIO_BEAT_DATE_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_ECG_CHARACTERISTIC = UUID.fromString(BIO_BEAT_ECG_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_OFFLINE_CHARACTERISTIC = UUID.fromString(BIO_BEAT_OFFLINE_CHARACTERISTIC);
    public static final UUID UUID_BIO_BEAT_OFFLINE_ACK = UUID.fromString(BIO_BEAT_OFFLINE_ACK);
    private final int ECG_5_SEC = 2240;

    private BluetoothGattCharacteristic identity_characteristic, serial_characteristic;
    private BluetoothGattCharacteristic ecg_characteristic;
    private BluetoothGattCharacteristic interval_characteristic;
    private BluetoothGattCharacteristic profile_characteristic;
    private BluetoothGattCharacteristic notify_data_characteristic;
    /**
     * Client configuration descriptors; writing ENABLE_NOTIFICATION_VALUE to them turns
     * notifications on at the device.
     */
    private BluetoothGattDescriptor notify_descriptor;
    private BluetoothGattCharacteristic offline_characteristic;
    private BluetoothGattCharacteristic date_characteristic;
    private BluetoothGattDescriptor offline_descriptor;
    private BluetoothGattCharacteristic offline_ack_characteristic;

    /**
     * Set whenever a profile is written to the device; the five-second timer in get_patient_data
     * reads it to decide whether to skip ahead, then clears it.
     */
    private boolean profile_arrived;

    /**
     * Looks up every characteristic on the already discovered service, so the service and the
     * notify and offline characteristics must be present for their descriptor lookups to succeed.
     * flow_state is set to CHECK_PID before the serial read is issued, because that read's result
     * is handled only in that state.
     */
    public Device_SM_Flow_old(BluetoothGatt mBluetoothGatt, DeviceManager deviceManager, BluetoothLeService service)
    {
        this.mBluetoothGatt = mBluetoothGatt;
        identity_characteristic = mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_IDENTITY_CHARACTERISTIC);
        interval_characteristic = mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC);
        serial_characteristic = mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_SERIAL_CHARACTERISTIC);
        profile_characteristic = mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_PROFILE_CHARACTERISTIC);

        notify_data_characteristic = mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(BluetoothLeService.UUID_BIO_BEAT_CHARACTERISTIC);
        ecg_characteristic = mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_ECG_CHARACTERISTIC);
        date_characteristic = mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_DATE_CHARACTERISTIC);

        notify_descriptor = notify_data_characteristic.getDescriptor(BluetoothLeService.UUID_BIO_BEAT_DESCRIPTOR);

        offline_characteristic = mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_OFFLINE_CHARACTERISTIC);
        offline_descriptor = offline_characteristic.getDescriptor(BluetoothLeService.UUID_BIO_BEAT_DESCRIPTOR);
        offline_ack_characteristic = mBluetoothGatt.getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(UUID_BIO_BEAT_OFFLINE_ACK);

        mdeviceManager = deviceManager;
        flow_state = CHECK_PID;
        mspo2 = 98;
        mtemp = 367;
        mservice = service;
        get_device_pid();
        ecg_bb =  ByteBuffer.allocate(ECG_5_SEC);
        ecg_en = false;
        profile_arrived = false;
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first: "1A2B" gives {0x1A, 0x2B}.
     * Needs an even length, since an odd one makes charAt(i+1) run past the end.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Formats each byte as two uppercase hex digits plus a space, treating bytes as unsigned:
     * {0x01, (byte) 0xFF} gives "01 FF ", trailing space included.
     */
    public static String bytes2String(byte[] data)
    {
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X ", byteChar));
        return stringBuilder.toString();
    }

    /**
     * Reads the bytes as one big-endian unsigned number and returns it in decimal: {0x01, 0x2C}
     * becomes "012C", then "300". An empty array or a value above Integer.MAX_VALUE (more than
     * four bytes, or four with the top bit set) makes parseInt throw NumberFormatException.
     */
    public static String dec_string_from_bytes(byte[] bytes)
    {
        String hex_s = bytes2String(bytes);
        hex_s = hex_s.replaceAll("\\s+","");
        int out = Integer.parseInt(hex_s, 16);
        return String.valueOf(out);
    }

    /**
     * The read completes asynchronously, and its value reaches on_gatt_event in the CHECK_PID
     * case.
     */
    public void get_device_pid()
    {
        Log.i("Device_SM_Flow ",mdeviceManager.address + " get_device_pid");
        mBluetoothGatt.readCharacteristic(serial_characteristic);
    }

    /**
     * Answers the identity check locally with the response CHECK_PID waits for, so on_cloud_event
     * moves on to CHECK_CRT within this same call.
     */
    public void check_device_pid()
    {
        Log.i("Device_SM_Flow ",mdeviceManager.address + " check_device_pid");
        on_cloud_event(0, CLOUD_CHECK_ID_RESPONSE, hexStringToByteArray("01"));
    }

    /**
     * Issues no GATT read; it hands on_gatt_event a read event with a null characteristic, which
     * CHECK_CRT accepts because it null-checks before logging.
     */
    public void get_device_crt()
    {
        Log.i("Device_SM_Flow ",mdeviceManager.address + " get_device_crt");
        on_gatt_event(null, GATT_ON_READ);
    }

    /**
     * Completes the step synchronously with the response CHECK_CRT waits for, which leads on to
     * set_device_date.
     */
    public void check_device_crt()
    {
        Log.i("Device_SM_Flow ",mdeviceManager.address + " check_device_crt");
        on_cloud_event(0, CLOUD_CRT_RESPONSE, hexStringToByteArray("01"));
    }

    /**
     * Writes the profile and marks it arrived, so a pending timer from get_patient_data will not
     * register offline notifications itself.
     */
    public void set_device_profile(byte[] profile)
    {
        Log.i("Device_SM_Flow ","set_device_profile");
        profile_characteristic.setValue(profile);
        mBluetoothGatt.writeCharacteristic(profile_characteristic);
        profile_arrived = true;
    }

    /**
     * Only 5 and 300 are encoded, as two big-endian bytes: 300 is 0x012C, giving {1, 0x2C}. Any
     * other value, or a missing interval characteristic, writes nothing.
     */
    public void set_device_interval(int i)
    {
        if (interval_characteristic!=null)
        {
            // interval in seconds, big-endian
            if (i==5) {
                interval_characteristic.setValue(new byte[]{0,5});
                Log.i("Device_SM_Flow ","5 seconds set");
            }
            else if (i==300)
            {
                interval_characteristic.setValue(new byte[]{1,(byte) 0x2c});
                Log.i("Device_SM_Flow ","5 minutes set");
            }
            else
                return;
            mBluetoothGatt.writeCharacteristic(interval_characteristic);

        }
        return;
    }

    /**
     * The read result is handled in CHECK_PROFILE, which then asks the cloud for patient data.
     */
    public void get_device_profile()
    {
        mBluetoothGatt.readCharacteristic(profile_characteristic);
    }

    public void get_patient_data()
    {
        Log.i("mprofile","check profile");
        // The serial was stored in decimal by the CHECK_PID step, so Integer.valueOf can parse it;
        // the cloud's answer is handled by on_cloud_event in ASK_FOR_PROFILE.
        mservice.cloud_manager.patient_data_req(Integer.valueOf(mdeviceManager.getSerial_number()));
        // checking if profile arrived, otherwise go to default settings
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main thread after 5000 ms. If no profile was written by then, it skips the
        // profile write and registers offline notifications directly; either way it clears the
        // flag.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!profile_arrived) {
                    flow_state = OFFLINE_NOTIFY_REGIST;
                    register_offline_data_notify();
                }
                profile_arrived = false;
            }
        }, 5000);
    }

    /**
     * setCharacteristicNotification only routes notifications to this client; the descriptor write
     * turns them on at the device, and its completion drives the NOTIFY_REGIST case.
     */
    public void register_data_notify()
    {
        Log.i("Device_SM_Flow ","regist notifcation");
        mBluetoothGatt.setCharacteristicNotification(notify_data_characteristic, true);
        BluetoothGattDescriptor d = notify_data_characteristic.getDescriptor(BluetoothLeService.UUID_BIO_BEAT_DESCRIPTOR);
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(d);
    }

    /**
     * Same two steps for the offline characteristic; its descriptor-write completion is the event
     * that advances OFFLINE_NOTIFY_REGIST.
     */
    public void register_offline_data_notify()
    {
        Log.i("Device_SM_Flow ","regist offline notifcation");

        mBluetoothGatt.setCharacteristicNotification(offline_characteristic, true);
        offline_descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(offline_descriptor);
    }

    /**
     * Always returns false, so both callers take the DATA_UPLOAD branch rather than ECG_REGIST.
     */
    public boolean register_ecg_notify()
    {
        Log.i("Device_SM_Flow ","regist ecg notifcation");
        return false;
    }

    /**
     * Sends local time as year, month, day, hour, minute and second. Only the year can exceed 255,
     * so it takes two bytes and the rest one each, filling exactly the seven bytes allocated; the
     * month is 1 to 12, as MM gives it.
     */
    private void set_device_date() {

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date();
        String[] date_s_arr = dateFormat.format(date).split("-");
        ByteBuffer bb = ByteBuffer.allocate(7);
        for (String s: date_s_arr)
        {
            int i = Integer.parseInt(s);
            // the year takes two bytes, high byte first
            if (i>255)
            {
                // For a year y, the high byte is y >>> 8 and the low byte is y & 0xff; each cast
                // to byte keeps the low 8 bits.
                int msb = i >>> 8;
                byte msb_byte = (byte) msb;
                int lsb = i & 0xff;
                byte lsb_byte = (byte) lsb;
                bb.put(msb_byte);
                bb.put(lsb_byte);
            }
            else
            {
                bb.put((byte) i);
            }
        }
        byte[] date_b_arr = bb.array();
        date_characteristic.setValue(date_b_arr);
        // The write completion arrives in SET_DATE, which continues with the profile read.
        mBluetoothGatt.writeCharacteristic(date_characteristic);
    }

    /**
     * Only three steps react; in any other state the event is dropped. In ASK_FOR_PROFILE the data
     * is written as the profile without checking cmd or status.
     */
    public void on_cloud_event(int cmd, int status, byte[] data)
    {
        switch (flow_state)
        {
            case CHECK_PID:
            {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_cloud_event ,CHECK_PID ");
                if ((cmd == 0) & (status == CLOUD_CHECK_ID_RESPONSE))
                {
                    flow_state = CHECK_CRT;
                    get_device_crt();
                }
                break;
            }
            case CHECK_CRT:
            {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_cloud_event ,CHECK_CRT ");
                if ((cmd == 0) & (status == CLOUD_CRT_RESPONSE))
                {
                    flow_state = SET_DATE;
                    set_device_date();
                }
                break;
            }
            case ASK_FOR_PROFILE:
            {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_cloud_event ,ASK_FOR_PROFILE ");
                profile_characteristic.setValue(data);
                mBluetoothGatt.writeCharacteristic(profile_characteristic);
                // Marks the profile as arrived so the pending timer does not also register offline
                // notifications; this write's completion advances the state instead.
                profile_arrived = true;
                break;
            }
        }
    }

    /**
     * CHECK_PID, CHECK_PROFILE, ASK_FOR_PROFILE and SET_DATE join their tests with the
     * non-short-circuit &, so they call characteristic.getUuid() on every event and need a
     * non-null characteristic.
     */
    public void on_gatt_event(BluetoothGattCharacteristic characteristic, int status)
    {
        switch (flow_state)
        {
            case CHECK_PID:
            {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_gatt_event ,CHECK_PID ");
                if ((status == GATT_ON_READ) & (characteristic.getUuid().equals(UUID
                        .fromString(BIO_BEAT_SERIAL_CHARACTERISTIC))) )
                {
                    byte[] pid_from_dev_b = characteristic.getValue();
                    log_byte(pid_from_dev_b);
                    // Stored as a decimal string, which get_patient_data later parses as an int.
                    mdeviceManager.setSerial_number(dec_string_from_bytes(pid_from_dev_b));
                    check_device_pid();
                }
                break;
            }
            case CHECK_CRT:
            {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_gatt_event ,CHECK_CRT ");
                if (characteristic != null) {
                    byte[] pid_from_dev_b = characteristic.getValue();
                    Log.i("Device_SM_Flow ", mdeviceManager.address + characteristic.getUuid());
                    log_byte(pid_from_dev_b);
                }
                // The synthetic read from get_device_crt is the event this step expects.
                if (status == GATT_ON_READ)
                    check_device_crt();
                break;
            }

            case CHECK_PROFILE: {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_gatt_event ,CHECK_PROFILE ");
                if ((status == GATT_ON_READ) &
                        (characteristic.getUuid().equals(UUID
                                .fromString(BIO_BEAT_PROFILE_CHARACTERISTIC))) )
                {
                    byte[] profile_b = characteristic.getValue();
                    log_byte(profile_b);
                    // The state changes before the cloud request, so both the cloud reply and the
                    // profile write completion are handled in ASK_FOR_PROFILE.
                    flow_state = ASK_FOR_PROFILE;
                    get_patient_data();
                }
                break;
            }
            case ASK_FOR_PROFILE:
            {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_gatt_event ,ASK_FOR_PROFILE ");
                if ((status == GATT_ON_WRITE) & (characteristic.getUuid().equals(UUID
                        .fromString(BIO_BEAT_PROFILE_CHARACTERISTIC))) )
                {
                    flow_state = OFFLINE_NOTIFY_REGIST;
                    register_offline_data_notify();
                }
                break;
            }
            case OFFLINE_NOTIFY_REGIST:
            {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_gatt_event ,OFFLINE_NOTIFY_REGIST ");
                // Any descriptor-write event advances the state, without checking which descriptor
                // completed.
                if (status == GATT_ON_DES){
                    flow_state = NOTIFY_REGIST;
                    register_data_notify();
                }
                break;
            }
            case NOTIFY_REGIST:
            {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_gatt_event ,NOTIFY_REGIST ");
                if (characteristic != null) {
                    byte[] pid_from_dev_b = characteristic.getValue();
                    Log.i("Device_SM_Flow ", mdeviceManager.address + characteristic.getUuid());
                    log_byte(pid_from_dev_b);
                }
                // A descriptor write here is taken as the data notification being enabled; the
                // interval write follows, and its completion is handled in INTERVAL_SET.
                if (status == GATT_ON_DES)
                {
                    // 5 minutes interval
                    set_device_interval(300);
                    flow_state = INTERVAL_SET;
                }
                else if (characteristic.getUuid().equals(BluetoothLeService.UUID_BIO_BEAT_CHARACTERISTIC))
                {
                    if (register_ecg_notify()) {
                        flow_state = ECG_REGIST;
                    }
                    else
                        flow_state = DATA_UPLOAD;
                }
                break;
            }
            case DATA_UPLOAD:
            {
                // Only notifications are handled; read and write events in this state are ignored.
                if (status == GATT_ON_NOTIFY)
                {
                    if (characteristic.getUuid().equals(UUID_BIO_BEAT_ECG_CHARACTERISTIC))
                    {
                        // ECG bytes accumulate in ecg_bb, which holds at most 2240 bytes; a put
                        // past that throws BufferOverflowException.
                        ecg_en = true;
                        ecg_bb.put(characteristic.getValue());
                        Log.i("Device_SM_Flow ",mdeviceManager.address + " on_gatt_event DATA UPLOAD ECG " + bytes2String(characteristic.getValue()));
                    }
                    else if (characteristic.getUuid().equals(BluetoothLeService.UUID_BIO_BEAT_CHARACTERISTIC)) {
                        Log.i("Device_SM_Flow ", mdeviceManager.address + " on_gatt_event DATA UPLOAD MEASUREMENTS");
                        // The hex text from bytes2String, not the raw bytes, is what gets
                        // broadcast, logged, stored and uploaded.
                        String data2send = bytes2String(characteristic.getValue());
                        send_meaurement2activity(data2send);
                        Utils.print2log(BluetoothLeService.log_file_ble, DeviceControlActivity.getDateTime() + " " +data2send);
                        BB_Measurements bb_measurement = create_bb_measurement(data2send);
                        mservice.cloud_manager.data2db(bb_measurement);
                        mservice.cloud_manager.data2upload(bb_measurement, 1);
                    }
                }

                break;
            }
            case INTERVAL_SET:
            {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_gatt_event FIVE SECONDS");
                // Any write completion is taken as the interval write; any other event sends the
                // 300-second interval again.
                if (status == GATT_ON_WRITE) {
                    if (register_ecg_notify()) {
                        flow_state = ECG_REGIST;
                    }
                    else
                        flow_state = DATA_UPLOAD;
                }
                else
                {
                    // hard set 5 minutes
                    set_device_interval(300);
                }
                break;
            }
            case SET_DATE:
            {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_gatt_event ,SET_DATE ");
                if ((status == GATT_ON_WRITE) & (characteristic.getUuid().equals(UUID
                        .fromString(BIO_BEAT_DATE_CHARACTERISTIC))) )
                {
                        flow_state = CHECK_PROFILE;
                        get_device_profile();
                }
                break;
            }

            case ECG_REGIST:
            {
                Log.i("Device_SM_Flow ",mdeviceManager.address + " on_gatt_event ECG REGIST");
                // Reached only when register_ecg_notify returns true; a descriptor write then
                // moves on to DATA_UPLOAD.
                if (status == GATT_ON_DES) {
                    flow_state = DATA_UPLOAD;
                }
                break;
            }
        }
    }

    /**
     * The timestamp is the text from Utils.getDateTimeGMT with every dash removed, parsed as a
     * long, so it must be digits only once the dashes are gone or parseLong throws.
     */
    private BB_Measurements create_bb_measurement(String data2send) {
        BB_Measurements bb_measurement = new BB_Measurements();
        bb_measurement.setMeasurement_data(data2send);
        bb_measurement.setSerial(mdeviceManager.serial_number);
        long time_stamp = Long.parseLong(TextUtils.join("", Utils.getDateTimeGMT().split("-")));
        bb_measurement.setApp_timestamp(time_stamp);
        return bb_measurement;
    }

    /**
     * Handles one offline record: its value, as hex text, is logged and stored locally without the
     * upload call that live data gets. Each record is then acknowledged to the device at once.
     */
    public void recieve_offline_data(BluetoothGattCharacteristic characteristic, String offline_data) {
        String data2send = bytes2String(characteristic.getValue());
        Utils.print2log(BluetoothLeService.log_file_ble, DeviceControlActivity.getDateTime() + " " +data2send);
        mservice.cloud_manager.data2db(create_bb_measurement(data2send));
        write_offline_ack();

    }

    private void write_offline_ack() {
        // Writes the single unsigned byte 6 at offset 0.
        offline_ack_characteristic.setValue(6,BluetoothGattCharacteristic.FORMAT_UINT8,0);
        mBluetoothGatt.writeCharacteristic(offline_ack_characteristic);

    }

    private void send_meaurement2activity(String data) {
        Intent intent = new Intent("com.brirenex.bluetooth.le.ACTION_DATA_AVAILABLE");
        intent.putExtra("com.brirenex.bluetooth.le.EXTRA_DATA", data);
        mservice.broadcastUpdate(intent);
    }

    /**
     * Random walk: each value drops by one with probability 0.2, rises by one with probability
     * 0.2, or stays the same. It is then clamped, mtemp to 364..369 and mspo2 to 96..99, so a rise
     * from an mspo2 of 99 is pulled back to 99.
     */
    private void generate_temp_spo2() {
        double random_temp = Math.random();
        double random_spo = Math.random();
        if (random_temp<0.2)
            mtemp--;
        else if (random_temp>0.8)
            mtemp++;
        if (random_spo<0.2)
            mspo2--;
        else if (random_spo>0.8)
            mspo2++;
        if (mtemp<364)
            mtemp = 364;
        if (mtemp>369)
            mtemp = 369;
        if (mspo2<96)
            mspo2 = 96;
        if (mspo2>99)
            mspo2 = 99;
    }

    /**
     * Same hex format as bytes2String, written to the log instead of returned.
     */
    private void log_byte(byte[] data)
    {
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X ", byteChar));
        Log.i("Device_SM_Flow ",stringBuilder.toString());
    }

    /**
     * Set to 98 and 367 in the constructor, and changed only by generate_temp_spo2.
     */
    private int mspo2;
    private int mtemp;
    /**
     * Allocated in the constructor with ECG_5_SEC capacity; ecg_en turns true on the first ECG
     * notification in DATA_UPLOAD.
     */
    private ByteBuffer ecg_bb;
    private boolean ecg_en;
    private final String DEFUALT_PROFILE =  "015301914B0001003C00780050";
    /**
     * Decoded once per instance from the 26 hex digits above, giving 13 bytes.
     */
    private final byte[] DEFUALT_PROFILE_BYTE = hexStringToByteArray(DEFUALT_PROFILE);
    private final int ecg_counter = 0;
}
