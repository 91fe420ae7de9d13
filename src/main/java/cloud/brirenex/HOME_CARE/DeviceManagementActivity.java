/*
 * Shows the stored device details (MCU version, BLE version, serial number) and lets the user
 * remove the paired device. Each value is read from default SharedPreferences, and the layout's
 * own text stays when a key is absent. Delete disconnects through Utils.disconnectDevice, clears
 * the stored address, name, versions and serial, and then opens PairingActivity. Back simply
 * finishes this screen.
 */
package cloud.brirenex.HOME_CARE;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DeviceManagementActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_management);
        TextView mcu_version_tv = (TextView) findViewById(R.id.deviceVersion);
        // Keys containing spaces must match exactly the keys used when these values were written.
        String mcu_version = PreferenceManager.getDefaultSharedPreferences(DeviceManagementActivity.this).getString("mcu version", null);
        if(mcu_version != null)
            mcu_version_tv.setText(mcu_version);

        TextView ble_version_tv = (TextView) findViewById(R.id.bleVersion);
        String ble_version = PreferenceManager.getDefaultSharedPreferences(DeviceManagementActivity.this).getString("ble version", null);
        if(ble_version != null)
            ble_version_tv.setText(ble_version);


        TextView serial_tv = (TextView) findViewById(R.id.serialNumber);
        String serial = PreferenceManager.getDefaultSharedPreferences(DeviceManagementActivity.this).getString("serial", null);
        if(serial != null)
            serial_tv.setText(serial);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ImageButton back = (ImageButton) toolbar.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to whichever activity opened it.
                finish();
            }
        });

        LinearLayout delete = (LinearLayout) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnects before the stored address is cleared.
                Utils.disconnectDevice(getApplicationContext());
                // putString with a null value removes the key. Each line is a separate edit
                // applied asynchronously. Clearing watch_name also leaves DeviceControlActivity's
                // title without a name the next time it opens.
                PreferenceManager.getDefaultSharedPreferences(DeviceManagementActivity.this).edit().putString("address", null).apply();
                PreferenceManager.getDefaultSharedPreferences(DeviceManagementActivity.this).edit().putString("watch_name", null).apply();
                PreferenceManager.getDefaultSharedPreferences(DeviceManagementActivity.this).edit().putString("mcu version", null).apply();
                PreferenceManager.getDefaultSharedPreferences(DeviceManagementActivity.this).edit().putString("ble version", null).apply();
                PreferenceManager.getDefaultSharedPreferences(DeviceManagementActivity.this).edit().putString("serial", null).apply();
                // Finishing after starting pairing keeps Back from returning to this screen of a
                // device that has been removed.
                startActivity(new Intent(DeviceManagementActivity.this, PairingActivity.class));
                finish();
            }
        });

    }
}
