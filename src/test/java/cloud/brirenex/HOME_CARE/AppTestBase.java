/*
 * Base for Robolectric tests. Before each test it takes the default preferences of the test
 * application, switches the phone on and puts a watch in range. pair() writes the preferences that
 * PairingActivity and the service read. live_screen() builds DeviceControlActivity, gets the
 * running service and waits until the watch is set up for live data. After each test switch_off
 * pauses the screen and destroys the service, so its receiver and cloud client do not carry into
 * the next test.
 */
package cloud.brirenex.HOME_CARE;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import phone.Phone;
import phone.Watch;

/**
 * A phone with BLE on and the stand-in watch in range; live_screen() pairs it and runs the live
 * screen and the service that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The live measurement characteristic, whose notifications live_screen waits for.
     */
    static final java.util.UUID LIVE = BluetoothLeService.UUID_BIO_BEAT_CHARACTERISTIC;

    Application app;
    SharedPreferences prefs;
    Watch watch;
    ActivityController<DeviceControlActivity> live;
    BluetoothLeService service;

    @Before
    public void switch_on() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Phone.switch_on();
        watch = new Watch(Phone.WATCH_ADDRESS, Phone.WATCH_NAME, Phone.WATCH_SERIAL).in_range();
    }

    @After
    public void switch_off() {
        if (live != null)
            live.pause();
        if (service != null)
            service.onDestroy();
    }

    /**
     * Writes the preferences directly, skipping scan and rename. The address lets the service
     * connect, and the name is the screen title.
     */
    void pair() {
        prefs.edit().putString("address", Phone.WATCH_ADDRESS).putString("watch_name", "Grandpa").apply();
    }

    /** The live screen of a paired watch, with its service set up against the watch. */
    void live_screen() {
        pair();
        live = Robolectric.buildActivity(DeviceControlActivity.class).setup();
        // Phone.start_service returns the service instance that the tests inspect and that
        // switch_off destroys.
        service = Phone.start_service();
        // Ready once the watch notifies on LIVE and the second byte of its interval value is 5, as
        // in {0, 5}. It waits up to 20 seconds.
        Phone.await(() -> watch.notifying(LIVE) && watch.value(Device_SM_Flow.UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC)[1] == 5, Duration.ofSeconds(20));
    }

    /**
     * Measures and lays out the list at 1000 by 4000 px so its rows exist as views. A row laid out
     * below 4000 px would not be found by findViewByPosition.
     */
    static String row_value(RecyclerView list, int row) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return ((TextView) list.getLayoutManager().findViewByPosition(row).findViewById(R.id.function_value)).getText().toString();
    }
}
