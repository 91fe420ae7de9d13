/*
 * Menu screen titled with the device name passed in the intent, with one entry that opens device
 * management.
 */
package cloud.brirenex.HOME_CARE;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class MenuActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default title is hidden so the toolbar's own TextView shows the extra. A missing
        // extra leaves that TextView empty.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getIntent().getStringExtra(DeviceControlActivity.EXTRAS_DEVICE_NAME));
        findViewById(R.id.device_management).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MenuActivity.this, DeviceManagementActivity.class));
            }
        });
    }
}
