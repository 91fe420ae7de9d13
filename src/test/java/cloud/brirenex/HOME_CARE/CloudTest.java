/*
 * Runs the live screen against a local broker and checks the cloud side end to end. The tests
 * cover the connection icon's tint, patient data becoming a profile written to the watch plus
 * thresholds used by alerts, and a cloud interval written only while the live screen is hidden.
 * PATIENT is the topic prefix for the test watch's serial.
 */
package cloud.brirenex.HOME_CARE;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import phone.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class CloudTest extends AppTestBase {
    private static final String PATIENT = "home_care/" + Phone.WATCH_SERIAL + "/";

    private static byte[] frame_with_pulse(int pulse) {
        byte[] frame = Phone.FRAME.clone();
        // Byte 7 is the byte that the test thresholds check against 40..120.
        frame[7] = (byte) pulse;
        return frame;
    }

    @Test
    public void the_cloud_status_tints_the_icon() {
        live_screen();
        ImageView icon = live.get().findViewById(R.id.cloud_connection);
        // Connected shows as opaque green drawn with SRC_ATOP, and the test waits until the icon's
        // filter equals it.
        PorterDuffColorFilter connected = new PorterDuffColorFilter(Color.argb(255, 0, 255, 0), PorterDuff.Mode.SRC_ATOP);
        Phone.await(() -> connected.equals(icon.getColorFilter()), Duration.ofSeconds(20));
    }

    @Test
    public void patient_data_from_the_cloud_sets_the_profile_and_thresholds() throws Exception {
        try (Backend backend = new Backend(PATIENT + "patient_data_req")) {
            live_screen();
            // The app's request carries the watch serial as a JSON number.
            assertEquals(Phone.WATCH_SERIAL, new JSONObject(backend.next()).getInt("serial"));
            DeviceManager manager = service.device_manager;
            // With no thresholds set yet, a pulse of 150 raises no alert.
            assertEquals(0, manager.checek_alert(frame_with_pulse(150)));

            // The triples [7, 40, 120] and [6, 90, 100] mean byte 7 must lie in 40..120 and byte 6
            // in 90..100.
            backend.publish(PATIENT + "patient_data", "{\"profile\": \"015301914B0001003C00780050\", \"thresholds\": [7, 40, 120, 6, 90, 100]}");
            byte[] profile = Device_SM_Flow_old.hexStringToByteArray("015301914B0001003C00780050");
            Phone.await(() -> Arrays.equals(profile, watch.value(Device_SM_Flow.UUID_BIO_BEAT_PROFILE_CHARACTERISTIC)), Duration.ofSeconds(20));
            // Lets pending main-thread work finish after the profile write before the alerts are
            // checked.
            Phone.idle(Duration.ofMillis(100));

            // 150 and 30 both fall outside 40..120, so each call gives 1.
            assertEquals(1, manager.checek_alert(frame_with_pulse(150)));
            assertEquals(1, manager.checek_alert(frame_with_pulse(30)));
            // Phone.FRAME gives 2 first and then 0 on the repeat, so the result depends on earlier
            // calls, not only on the frame.
            assertEquals(2, manager.checek_alert(Phone.FRAME));
            assertEquals(0, manager.checek_alert(Phone.FRAME));
        }
    }

    @Test
    public void the_cloud_interval_is_written_while_the_live_screen_is_hidden() throws Exception {
        try (Backend backend = new Backend(PATIENT + "patient_interval_req")) {
            live_screen();
            // Waits for the interval request, so the app has subscribed to the answer topic before
            // the test publishes.
            backend.next();
            // The awaits below read the last entry of this list.
            List<byte[]> intervals = watch.written(Device_SM_Flow.UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC);
            // Paused first, because the cloud interval is expected to reach the watch only while
            // the live screen is hidden.
            live.pause();
            backend.publish(PATIENT + "patient_interval", "{\"interval\": 300}");
            // 300 seconds is 0x012C, written high byte first as {1, 44}.
            Phone.await(() -> Arrays.equals(new byte[]{1, 44}, intervals.get(intervals.size() - 1)), Duration.ofSeconds(20));

            // 5 wins while the live screen shows
            live.resume();
            Phone.await(() -> Arrays.equals(new byte[]{0, 5}, intervals.get(intervals.size() - 1)), Duration.ofSeconds(5));
            assertArrayEquals(new byte[]{0, 5}, watch.value(Device_SM_Flow.UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC));
        }
    }
}
