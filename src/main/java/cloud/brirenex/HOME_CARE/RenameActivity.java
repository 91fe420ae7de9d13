/*
 * Prefills the name from the "DEVICE_NAME" extra. On save it trims the text, rejects a blank name
 * with a toast, and stores the result under "watch_name" before opening the live screen.
 */
package cloud.brirenex.HOME_CARE;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Lets the user name the chosen watch; the name is the live screen's title.
 */
public class RenameActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);
        final EditText name = (EditText) findViewById(R.id.name);
        name.setText(getIntent().getStringExtra("DEVICE_NAME"));
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so "  " counts as empty and " Kit " is stored as "Kit".
                String watch_name = name.getText().toString().trim();
                if (watch_name.isEmpty()) {
                    Toast.makeText(RenameActivity.this, R.string.empty_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so the live screen started next already reads the new name.
                PreferenceManager.getDefaultSharedPreferences(RenameActivity.this).edit().putString("watch_name", watch_name).apply();
                startActivity(new Intent(RenameActivity.this, DeviceControlActivity.class));
                // Finished so Back from the live screen does not return to the edit form.
                finish();
            }
        });
    }
}
