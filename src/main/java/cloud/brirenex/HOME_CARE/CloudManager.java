/*
 * Bridges the service to an AWS IoT MQTT broker and to a local SQLite table. connect() needs the
 * keystore in the files folder; without it there is no client and publishes are dropped silently.
 * Patient data and interval requests are kept as pending serials and sent by send_requests once
 * the status callback reports Connected. Each answer arrives on an MQTT callback, is parsed there,
 * and is handed to the service's DeviceManager and ForeBack on the main thread through
 * main_handler. data2db and data2upload store and send measurements independently of each other.
 */
package cloud.brirenex.HOME_CARE;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The AWS IoT side of BluetoothLeService: measurements go to a local database and to the
 * patient's topic, and the patient's profile, thresholds and interval come back from the cloud.
 * Topics are home_care/&lt;serial&gt;/... (README).
 */
public class CloudManager {
    private final static String TAG = CloudManager.class.getSimpleName();

    private final BluetoothLeService mservice;
    /**
     * Main-looper handler, so device and broadcast calls made from MQTT callbacks run on the main
     * thread like the service's own callbacks.
     */
    private final Handler main_handler = new Handler(Looper.getMainLooper());
    private final SQLiteOpenHelper db_helper;
    private AWSIotMqttManager mqtt_manager;
    /**
     * Volatile because the status callback writes it while getStatus and send_requests read it
     * from other threads. It is null until the first callback.
     */
    private volatile AWSIotMqttClientStatus status;
    // serials whose requests wait for the connection
    private Integer data_req_serial;
    /**
     * Only the latest serial of each kind is kept, so a second call before connecting overwrites
     * the first. Null means nothing is pending.
     */
    private Integer interval_req_serial;

    public CloudManager(BluetoothLeService service) {
        mservice = service;
        // Version 1. SQLiteOpenHelper runs onCreate on the first getWritableDatabase, not in this
        // constructor.
        db_helper = new SQLiteOpenHelper(service, "home_care.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The columns mirror the four fields of BB_Measurements. _id only numbers the
                // rows.
                db.execSQL("CREATE TABLE measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT, serial TEXT,"
                        + " measurement_data TEXT, online_device INTEGER, app_timestamp INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Connects with the certificate that provisioning left in the app's files folder.
     */
    public void connect() {
        Context ctx = mservice;
        String path = ctx.getFilesDir().getPath();
        String keystore_name = ctx.getString(R.string.aws_iot_keystore_name);
        // Without the keystore, mqtt_manager stays null, publish drops everything and status stays
        // null.
        if (!AWSIotKeystoreHelper.isKeystorePresent(path, keystore_name)) {
            Log.w(TAG, "no keystore in " + path + ", the cloud is not connected");
            return;
        }
        // Regions.fromName throws IllegalArgumentException for an unknown region string, which
        // aborts connect.
        mqtt_manager = new AWSIotMqttManager(ctx.getString(R.string.aws_iot_client_id),
                Region.getRegion(Regions.fromName(ctx.getString(R.string.aws_iot_region))),
                ctx.getString(R.string.aws_iot_endpoint_prefix));
        // The callback fires on every status change, such as Connecting, Connected, Reconnecting
        // or ConnectionLost. Each change is logged and broadcast.
        mqtt_manager.connect(AWSIotKeystoreHelper.getIotKeystore(ctx.getString(R.string.aws_iot_certificate_id),
                path, keystore_name, ctx.getString(R.string.aws_iot_keystore_password)),
                new AWSIotMqttClientStatusCallback() {
                    @Override
                    public void onStatusChanged(AWSIotMqttClientStatus new_status, Throwable throwable) {
                        Log.i(TAG, "status " + new_status, throwable);
                        // Status is stored before send_requests so that its Connected check
                        // passes.
                        status = new_status;
                        Utils.print2log(BluetoothLeService.log_file_cloud, DeviceControlActivity.getDateTime() + " cloud " + new_status);
                        // Every move into Connected, including after a reconnect, sends the
                        // pending requests. Requests already sent were cleared and are not
                        // repeated.
                        if (new_status == AWSIotMqttClientStatus.Connected)
                            send_requests();
                        // Posted to the main thread because this callback runs on an MQTT thread.
                        main_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mservice.broadcast_cloud_status();
                            }
                        });
                    }
                });
    }

    public void disconnect() {
        if (mqtt_manager != null)
            mqtt_manager.disconnect();
        db_helper.close();
    }

    public AWSIotMqttClientStatus getStatus() {
        return status;
    }

    /**
     * Runs on the calling thread. A failed insert returns -1 and nothing else happens.
     */
    public void data2db(BB_Measurements bb_measurement) {
        ContentValues values = new ContentValues();
        values.put("serial", bb_measurement.getSerial());
        values.put("measurement_data", bb_measurement.getMeasurement_data());
        values.put("online_device", bb_measurement.getOnline_device());
        values.put("app_timestamp", bb_measurement.getApp_timestamp());
        db_helper.getWritableDatabase().insert("measurements", null, values);
    }

    /**
     * Publishes the measurement to home_care/&lt;serial&gt;/measurements; qos 0 or 1.
     */
    public void data2upload(BB_Measurements bb_measurement, int qos) {
        try {
            JSONObject json = new JSONObject();
            json.put("serial", bb_measurement.getSerial());
            json.put("measurement_data", bb_measurement.getMeasurement_data());
            json.put("online_device", bb_measurement.getOnline_device());
            json.put("app_timestamp", bb_measurement.getApp_timestamp());
            // Any qos other than 0 maps to QOS1, so 2 also sends at least once.
            publish(topic(bb_measurement.getSerial(), "measurements"), json.toString(), qos == 0 ? AWSIotMqttQos.QOS0 : AWSIotMqttQos.QOS1);
        } catch (JSONException e) {
            Log.w(TAG, "data2upload", e);
        }
    }

    /**
     * Synchronized with send_requests, so a status callback cannot send and clear a serial while
     * this sets it.
     */
    public synchronized void patient_data_req(int serial) {
        data_req_serial = serial;
        send_requests();
    }

    public synchronized void patient_interval_req(int serial) {
        interval_req_serial = serial;
        send_requests();
    }

    // Subscribes to the answer topic, then publishes the request; waits while not connected.
    private synchronized void send_requests() {
        // Before the connection, requests stay pending. The Connected callback calls this again.
        if (status != AWSIotMqttClientStatus.Connected)
            return;
        if (data_req_serial != null) {
            // The serial is cleared after request() whether or not it succeeded, so a failed
            // request is not retried.
            request(data_req_serial, "patient_data", new AWSIotMqttNewMessageCallback() {
                @Override
                public void onMessageArrived(String topic, byte[] data) {
                    on_patient_data(new String(data, StandardCharsets.UTF_8));
                }
            });
            data_req_serial = null;
        }
        if (interval_req_serial != null) {
            request(interval_req_serial, "patient_interval", new AWSIotMqttNewMessageCallback() {
                @Override
                public void onMessageArrived(String topic, byte[] data) {
                    on_patient_interval(new String(data, StandardCharsets.UTF_8));
                }
            });
            interval_req_serial = null;
        }
    }

    private void request(int serial, String name, AWSIotMqttNewMessageCallback answer) {
        try {
            // Subscribes before publishing so an answer sent straight after the request is not
            // missed. For example, serial 12 subscribes to home_care/12/patient_data and publishes
            // {"serial":12} to home_care/12/patient_data_req.
            mqtt_manager.subscribeToTopic(topic(String.valueOf(serial), name), AWSIotMqttQos.QOS1, answer);
            publish(topic(String.valueOf(serial), name + "_req"), new JSONObject().put("serial", serial).toString(), AWSIotMqttQos.QOS1);
        } catch (AmazonClientException | JSONException e) {
            Log.w(TAG, name + " request", e);
        }
    }

    // {"profile": "<hex>", "thresholds": [index, lowest, highest, ...]}
    private void on_patient_data(String message) {
        Utils.print2log(BluetoothLeService.log_file_cloud, DeviceControlActivity.getDateTime() + " patient data " + message);
        try {
            JSONObject json = new JSONObject(message);
            final byte[] profile = Device_SM_Flow_old.hexStringToByteArray(json.getString("profile"));
            // The thresholds are passed on as one flat list. Th_Checker reads them in triples, so
            // [7, 40, 120] checks byte 7 against 40..120.
            JSONArray th = json.getJSONArray("thresholds");
            final int[] th_array = new int[th.length()];
            for (int i = 0; i < th_array.length; i++)
                th_array[i] = th.getInt(i);
            // Parsing happens on the MQTT thread. Only the finished arrays cross to the main
            // thread, which is why the locals are final.
            main_handler.post(new Runnable() {
                @Override
                public void run() {
                    mservice.device_manager.device_data_set(profile, th_array);
                }
            });
        } catch (JSONException e) {
            // Malformed JSON or a missing key is only logged, and nothing is handed to the device.
            Log.w(TAG, "patient data", e);
        }
    }

    // {"interval": seconds}
    private void on_patient_interval(String message) {
        Utils.print2log(BluetoothLeService.log_file_cloud, DeviceControlActivity.getDateTime() + " patient interval " + message);
        try {
            // Seconds as sent, for example 300. ForeBack receives the value first, then
            // DeviceManager.
            final int interval = new JSONObject(message).getInt("interval");
            main_handler.post(new Runnable() {
                @Override
                public void run() {
                    mservice.fore_back.setInterval(interval);
                    mservice.device_manager.device_interval_from_cloud(interval);
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, "patient interval", e);
        }
    }

    private void publish(String topic, String message, AWSIotMqttQos qos) {
        // Null when connect found no keystore. The message is then dropped without any log line.
        if (mqtt_manager == null)
            return;
        try {
            mqtt_manager.publishString(message, topic, qos);
        } catch (AmazonClientException e) {
            Log.w(TAG, "publish to " + topic, e);
        }
    }

    private static String topic(String serial, String name) {
        // For example, topic("12", "measurements") gives home_care/12/measurements.
        return "home_care/" + serial + "/" + name;
    }
}
