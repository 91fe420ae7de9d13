/*
 * Routes on a single preference key: any non-null "address" counts as paired, whatever its value,
 * and no stored watch name is needed.
 */
package cloud.brirenex.HOME_CARE;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The launcher: with a stored pairing it goes straight to the live screen, otherwise it offers
 * the scan.
 */
public class PairingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("address", null) != null) {
            startActivity(new Intent(this, DeviceControlActivity.class));
            // finish takes this screen off the back stack, so Back from the live screen does not
            // return here. The return skips setContentView.
            finish();
            return;
        }
        setContentView(R.layout.activity_pairing);
        findViewById(R.id.pair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan starts without finishing this screen, so leaving the scan comes back to
                // it.
                startActivity(new Intent(PairingActivity.this, DeviceScanActivity.class));
            }
        });
    }
}
