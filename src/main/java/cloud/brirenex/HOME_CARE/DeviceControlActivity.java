/*
 * Shows live measurements from the paired device and keeps the background BluetoothLeService
 * running. onCreate builds a BrirenexDevice with a FunctionListAdapter over it, and starts the
 * service if ActivityManager does not list it. onResume registers mReceiver and broadcasts an
 * interval of "5", while onPause sends "300" and unregisters it. ACTION_DATA_AVAILABLE strings are
 * parsed by data2json from whitespace-separated hex fields into display strings, passed to
 * handleData, and the list is refreshed. ACTION_CLOUD_STATUS recolors the cloud icon. The static
 * isVisible flag is true only between onResume and onPause.
 */
package cloud.brirenex.HOME_CARE;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import model.BrirenexDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceControlActivity extends AppCompatActivity {
    private final static String TAG = DeviceControlActivity.class.getSimpleName();
    private static final int MY_PERMISSION_RESPONSE = 42;
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private String mDeviceName;
    private ExpandableListView mGattServicesList;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private boolean mConnected = false;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";


    Context ctx;
    private ImageView cloud_connection_img;
    Intent mServiceIntent;
    protected static boolean isVisible = false;

    private BrirenexDevice brirenexDevice;
    private FunctionListAdapter functionListAdapter;
    private TextView datetime;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.gatt_services_characteristics);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // The permission request is asynchronous, so onCreate goes on without waiting for the
        // answer.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w("BleActivity", "Location access not granted!");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSION_RESPONSE);
        }


        // The device model takes the name from the launching intent, before mDeviceName is
        // replaced by the stored value.
        brirenexDevice = new BrirenexDevice(mDeviceName, null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        // The title and the menu extra use the stored watch_name, not the intent extra that was
        // passed to BrirenexDevice above.
        mDeviceName = PreferenceManager.getDefaultSharedPreferences(DeviceControlActivity.this).getString("watch_name", null);
        title.setText(mDeviceName);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ImageButton menu = (ImageButton) findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(DeviceControlActivity.this, MenuActivity.class);
                // The menu receives the stored watch_name, not the intent extra.
                i.putExtra(EXTRAS_DEVICE_NAME,mDeviceName);
                startActivity(i);

            }
        });
        getDateTime();
        datetime = (TextView) findViewById(R.id.date);
        // Stays "Connecting..." until the first ACTION_DATA_AVAILABLE broadcast replaces it with a
        // timestamp.
        datetime.setText("Connecting...");

        cloud_connection_img = (ImageView) findViewById(R.id.cloud_connection);
        if ("release".equals("dev"))
            cloud_connection_img.setVisibility(View.VISIBLE); // for debug

        RecyclerView functionsList = (RecyclerView) findViewById(R.id.functionsList);
        functionListAdapter = new FunctionListAdapter(this, brirenexDevice);
        functionsList.setLayoutManager(new LinearLayoutManager(this));
        functionsList.addItemDecoration(new ListItemDividor(this));
        functionsList.setAdapter(functionListAdapter);
        // Must be set before the service check below, because getCtx only returns this field.
        ctx = this;
        //start service if it isn't running
        if(!isMyServiceRunning())
        {
            // mServiceIntent is only assigned on this path, so it stays null when the service was
            // already running.
            mServiceIntent = new Intent(getCtx(), BluetoothLeService.class);
            startService(mServiceIntent);
            Log.i("HOME_CARE_2", "DeviceControlActivity service is not running");
        }
        else
        {
            Log.i("HOME_CARE_2", "DeviceControlActivity service is running");
        }

    }


    public Context getCtx() {
        return ctx;
    }


    /**
     * Walks every running service, since the limit is Integer.MAX_VALUE, and compares fully
     * qualified class names. Renaming or moving BluetoothLeService makes this return false.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("cloud.brirenex.HOME_CARE.BluetoothLeService".equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true"+" device control");
                return true;
            }
        }
        Log.i ("isMyServiceRunning?", "false"+" device control");
        return false;
    }

    @Override
    protected void onDestroy() {
        Log.i("HOME_CARE_2", "activity ondestroy!");
        // Sent before super.onDestroy so listeners such as the service learn that the screen is
        // going away.
        Intent bi = new Intent("com.brirenex.bluetooth.le.ACTION_ACTIVITY_ON_DESTROY");
        sendBroadcast(bi);

        super.onDestroy();
    }

    /**
     * Builds a new SimpleDateFormat on each call, giving day/month/year with 24-hour time in the
     * default locale and time zone.
     */
    public static String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }


    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        // The service gets "5" while this screen is visible and "300" once it pauses.
        Intent bi = new Intent("com.brirenex.bluetooth.le.ACTION_INTERVAL_CHANGE");
        bi.putExtra("com.brirenex.bluetooth.le.EXTRA_DATA", "5");
        sendBroadcast(bi);
        // The answer comes back as ACTION_CLOUD_STATUS, which mReceiver uses to tint the cloud
        // icon.
        Intent bi2 = new Intent("com.brirenex.bluetooth.le.ACTION_GET_CLOUD_STATUS");
        sendBroadcast(bi2);
        try {
            registerReceiver(mReceiver, makeUpdateIntentFilter());
        } catch (Exception e) {

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        Intent bi = new Intent("com.brirenex.bluetooth.le.ACTION_INTERVAL_CHANGE");
        bi.putExtra("com.brirenex.bluetooth.le.EXTRA_DATA", "300");
        sendBroadcast(bi);
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, for example when registration in onResume failed. The catch lets onPause
            // finish anyway.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {

        }

    }

    @Override
    public void onBackPressed() {
        Log.i("HOME_CARE_2", "activity onBackPressed!");
        // Sends the task to the background instead of finishing, so this activity stays alive and
        // the service keeps receiving interval broadcasts.
        moveTaskToBack(true);
    }

    public void device_disconnect() {
        Intent bi = new Intent("com.brirenex.bluetooth.le.ACTION_SERVICE_DISCONNECT");
        sendBroadcast(bi);
        Intent intent = new Intent(this, DeviceScanActivity.class);
        startActivity(intent);
        finish();

    }

    private static IntentFilter makeUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brirenex.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.brirenex.bluetooth.le.ACTION_CLOUD_STATUS");
        return intentFilter;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brirenex.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The timestamp updates on every data broadcast, even when parsing fails.
                datetime.setText(getDateTime());
                String data = intent.getStringExtra("com.brirenex.bluetooth.le.EXTRA_DATA");
                JSONObject measure = data2json(data);
                // data2json returns null for a missing, short or non-hex string. In that case the
                // model and the list are left unchanged.
                if (measure != null) {
                    brirenexDevice.handleData(measure);
                    functionListAdapter.notifyDataSetChanged();
                }
            } else if ("com.brirenex.bluetooth.le.ACTION_CLOUD_STATUS".equals(action)) {
                String status = intent.getStringExtra("com.brirenex.bluetooth.le.EXTRA_DATA");
                if (status == null)
                    return;
                // Compares against each enum constant's string form. Connected gives green,
                // Connecting black and ConnectionLost red; any other status leaves the tint as it
                // was.
                if (status.equals(String.valueOf(AWSIotMqttClientStatus.Connected)))
                    cloud_connection_img.setColorFilter(Color.argb(255, 0, 255, 0));
                else if (status.equals(String.valueOf(AWSIotMqttClientStatus.Connecting)))
                    cloud_connection_img.setColorFilter(Color.argb(255, 0, 0, 0));
                else if (status.equals(String.valueOf(AWSIotMqttClientStatus.ConnectionLost)))
                    cloud_connection_img.setColorFilter(Color.argb(255, 255, 0, 0));
            }
        }
    };

    /**
     * Needs at least 18 hex tokens, and index 0 is never read. Examples: [7]="4B" gives hr "75";
     * [1]="01" and [2]="2C" join to "012C", giving 300 calories; [12]="2D" gives co 4.5. With
     * [8]="78" and [9]="50", bp becomes "120/80" and pp becomes "40".
     */
    private JSONObject data2json(String data) {
        if (data == null)
            return null;
        String[] data_arr = data.split("\\s+");
        if (data_arr.length < 18) {
            Log.w(TAG, "Incomplete measurement data");
            return null;
        }
        JSONObject jsonmeasure = new JSONObject();
        try {
            jsonmeasure.put("rr", get_string_value(Integer.parseInt(data_arr[5], 16)));
            jsonmeasure.put("ci", get_string_value((double) Integer.parseInt(data_arr[13], 16) / 10));
            jsonmeasure.put("co", get_string_value((double) Integer.parseInt(data_arr[12], 16) / 10));
            jsonmeasure.put("bp", get_string_value(Integer.parseInt(data_arr[8], 16)) + "/" + get_string_value(Integer.parseInt(data_arr[9], 16)));
            jsonmeasure.put("hr", get_string_value(Integer.parseInt(data_arr[7], 16)));
            jsonmeasure.put("hrv", get_string_value(Integer.parseInt(data_arr[10], 16)));
            jsonmeasure.put("sweat", get_string_value(Integer.parseInt(data_arr[17], 16)));
            jsonmeasure.put("movement", get_string_value(Integer.parseInt(data_arr[3] + data_arr[4], 16)));
            jsonmeasure.put("pp", get_string_value(Integer.parseInt(data_arr[8], 16) - Integer.parseInt(data_arr[9], 16)));
            jsonmeasure.put("spo2", get_string_value(Integer.parseInt(data_arr[6], 16)));
            jsonmeasure.put("sv", get_string_value(Integer.parseInt(data_arr[11], 16)));
            jsonmeasure.put("svr", get_string_value(Integer.parseInt(data_arr[14] + data_arr[15], 16)));
            jsonmeasure.put("temp", get_string_value(temp_calc(data_arr[16])));
            jsonmeasure.put("calories", get_string_value(Integer.parseInt(data_arr[1] + data_arr[2], 16)));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            Log.w(TAG, "Malformed measurement data", e);
            return null;
        }

        Log.i(TAG, jsonmeasure.toString());

        try {
            // getInt converts the numeric string back to an int. A "-" value throws here and is
            // only printed.
            Log.i(TAG, String.valueOf(jsonmeasure.getInt("hr")));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonmeasure;

    }

    /**
     * A raw 0 means no reading and returns 0.0, which get_string_value shows as "-". Otherwise the
     * result is (t + 200) / 10, so "A5" = 165 gives 36.5.
     */
    private double temp_calc(String b) {
        int t = Integer.parseInt(b, 16);
        if (t == 0)
            return 0.0;
        double temperature = (t + 200) * 1.0 / 10;
        return temperature;
    }

    /**
     * Any zero, including a computed one such as pp when both pressures are equal, is shown as
     * "-". Negative values are shown as they are.
     */
    private String get_string_value(double v){
        Log.i("BrirenexDevice", String.valueOf(v));
        if ( v == 0.0 )
            return "-";
        else
            return String.valueOf(v);
    }

    /**
     * Integer overload with the same rule, so 0 becomes "-" and 75 becomes "75".
     */
    private String get_string_value(int v){
        Log.i("BrirenexDevice", String.valueOf(v));
        if ( v == 0 )
            return "-";
        else
            return String.valueOf(v);
    }

}
