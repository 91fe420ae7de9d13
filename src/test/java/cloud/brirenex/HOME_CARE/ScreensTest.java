/*
 * Drives the app's screens under Robolectric and checks which screen each action opens, using the
 * app, preferences, watch and service that the base class sets up. Time moves only through
 * Phone.idle, which advances the main looper's clock, so the watch's once-a-second advertisements
 * and the scan timers fire without real waiting. The tests follow the order a user meets the
 * screens: launcher, scan, rename, live screen, menu and device management, and then frame
 * decoding on its own. Each next_activity call takes one started intent off the queue, so a test
 * must read the intents in the order they were started.
 */
package cloud.brirenex.HOME_CARE;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import model.BrirenexDevice;
import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestBase {

    /**
     * Pops the oldest started activity intent that has not been read yet, and returns null once
     * none are left, which the rename test checks.
     */
    private Intent next_activity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcher_offers_pairing_or_opens_the_live_screen() {
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        pairing.findViewById(R.id.pair).performClick();
        // With no pairing stored, the pair button opens the scan screen.
        assertEquals(DeviceScanActivity.class.getName(), next_activity().getComponent().getClassName());

        pair();
        // After pair(), a newly built launcher goes straight to the live screen and finishes
        // itself, so back does not return to it.
        PairingActivity paired = Robolectric.buildActivity(PairingActivity.class).setup().get();
        assertEquals(DeviceControlActivity.class.getName(), next_activity().getComponent().getClassName());
        assertTrue(paired.isFinishing());
    }

    @Test
    public void scan_lists_a_watch_found_twice_once() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // Ten seconds cover the whole scan period, and the watch advertises once a second, so it
        // is reported several times; a single row shows that repeats are merged.
        Phone.idle(Duration.ofSeconds(10));
        RecyclerView list = scan.findViewById(R.id.deviceList);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.choose_device), ((TextView) scan.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.choose_device_description), ((TextView) scan.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void scan_without_a_watch_ends_in_error() {
        // Out of range, the watch sends no advertisement, so the scan period ends with the error
        // title and description.
        watch.out_of_range();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        Phone.idle(Duration.ofSeconds(10));
        assertEquals(app.getString(R.string.error), ((TextView) scan.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.no_device_found_description), ((TextView) scan.findViewById(R.id.description)).getText().toString());
        // Back from the error screen returns to the launcher.
        scan.onBackPressed();
        assertEquals(PairingActivity.class.getName(), next_activity().getComponent().getClassName());
    }

    @Test
    public void a_scan_paused_and_resumed_runs_its_full_period_again() {
        ActivityController<DeviceScanActivity> scan = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        // Six seconds in, a pause and a resume restart the scan: eleven seconds from the start it
        // still shows searching, and the choice appears only five seconds later. The period is
        // therefore counted from the resume and lasts more than five seconds and at most ten.
        Phone.idle(Duration.ofSeconds(6));
        scan.pause().resume();
        TextView title = scan.get().findViewById(R.id.title);
        Phone.idle(Duration.ofSeconds(5));
        assertEquals(app.getString(R.string.searching), title.getText().toString());
        Phone.idle(Duration.ofSeconds(5));
        assertEquals(app.getString(R.string.choose_device), title.getText().toString());
    }

    @Test
    public void tapping_a_watch_stores_it_and_opens_rename() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // The first advertisement comes after one second, so two seconds let it reach the list.
        Phone.idle(Duration.ofSeconds(2));
        RecyclerView list = scan.findViewById(R.id.deviceList);
        // Without a measure and a layout the RecyclerView creates no child views, and
        // getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        // The tap stores the address and the name before rename opens, and it passes the name on
        // as the DEVICE_NAME extra.
        assertEquals(Phone.WATCH_ADDRESS, prefs.getString("address", null));
        assertEquals(Phone.WATCH_NAME, prefs.getString("watch_name", null));
        Intent rename = next_activity();
        assertEquals(RenameActivity.class.getName(), rename.getComponent().getClassName());
        assertEquals(Phone.WATCH_NAME, rename.getStringExtra("DEVICE_NAME"));
    }

    @Test
    public void rename_saves_the_name_and_refuses_an_empty_one() {
        Intent intent = new Intent(app, RenameActivity.class).putExtra("DEVICE_NAME", Phone.WATCH_NAME);
        RenameActivity rename = Robolectric.buildActivity(RenameActivity.class, intent).setup().get();
        EditText name = rename.findViewById(R.id.name);
        // Rename fills its field from the DEVICE_NAME extra.
        assertEquals(Phone.WATCH_NAME, name.getText().toString());

        // A name made only of spaces counts as empty: a toast appears, nothing is stored and no
        // screen opens.
        name.setText("  ");
        rename.findViewById(R.id.save).performClick();
        assertEquals(app.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("watch_name", null));
        assertNull(next_activity());

        name.setText("Grandpa");
        rename.findViewById(R.id.save).performClick();
        assertEquals("Grandpa", prefs.getString("watch_name", null));
        assertEquals(DeviceControlActivity.class.getName(), next_activity().getComponent().getClassName());
    }

    @Test
    public void live_screen_fills_its_rows_from_a_frame_and_ignores_short_ones() {
        pair();
        DeviceControlActivity screen = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        // The title shows the name that pair() stored, and every value row shows "-" until a frame
        // arrives.
        assertEquals("Grandpa", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        RecyclerView rows = screen.findViewById(R.id.functionsList);
        assertEquals(14, rows.getAdapter().getItemCount());
        assertEquals("-", row_value(rows, 2));

        // These eight values are the first eight bytes of Phone.FRAME, which is too short to
        // decode, so row 2 keeps "-".
        Intent short_frame = new Intent(DeviceCallback.ACTION_DATA_AVAILABLE).putExtra(DeviceCallback.EXTRA_DATA, "00 01 2C 00 64 0F 62 48");
        app.sendBroadcast(short_frame);
        // The broadcast reaches the screen through the main looper, so the clock must move before
        // the check.
        Phone.idle(Duration.ofMillis(100));
        assertEquals("-", row_value(rows, 2));

        app.sendBroadcast(new Intent(DeviceCallback.ACTION_DATA_AVAILABLE).putExtra(DeviceCallback.EXTRA_DATA, Utils.bytes2String(Phone.FRAME)));
        Phone.idle(Duration.ofMillis(100));
        // The full frame fills the rows. Row 2 is the heart rate 72, and row 7 is 36.5, which is
        // (165 + 200) / 10 from the frame's byte 165.
        assertEquals("72", row_value(rows, 2));
        assertEquals("120/80", row_value(rows, 3));
        assertEquals("36.5", row_value(rows, 7));
        assertEquals("5.2", row_value(rows, 10));
        // The date line drops its connecting text once data arrives.
        assertFalse("Connecting...".equals(((TextView) screen.findViewById(R.id.date)).getText().toString()));

        screen.findViewById(R.id.menu).performClick();
        Intent menu = next_activity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // The menu gets the watch name through EXTRAS_DEVICE_NAME.
        assertEquals("Grandpa", menu.getStringExtra(DeviceControlActivity.EXTRAS_DEVICE_NAME));
    }

    @Test
    public void menu_shows_the_watch_and_opens_device_management() {
        Intent intent = new Intent(app, MenuActivity.class).putExtra(DeviceControlActivity.EXTRAS_DEVICE_NAME, "Grandpa");
        Activity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        assertEquals("Grandpa", ((TextView) menu.findViewById(R.id.title)).getText().toString());
        menu.findViewById(R.id.device_management).performClick();
        assertEquals(DeviceManagementActivity.class.getName(), next_activity().getComponent().getClassName());
    }

    @Test
    public void delete_disconnects_the_watch_wipes_the_pairing_and_opens_pairing() {
        live_screen();
        // live_screen() leaves the service connected, and the serial read from the watch is stored
        // as text.
        assertEquals(String.valueOf(Phone.WATCH_SERIAL), prefs.getString("serial", null));
        Activity management = Robolectric.buildActivity(DeviceManagementActivity.class).setup().get();
        assertEquals(String.valueOf(Phone.WATCH_SERIAL), ((TextView) management.findViewById(R.id.serialNumber)).getText().toString());

        management.findViewById(R.id.delete).performClick();
        Phone.idle(Duration.ofMillis(100));
        // Delete removes all five pairing keys, drops the link and makes the service stop itself.
        for (String key : new String[]{"address", "watch_name", "mcu version", "ble version", "serial"})
            assertFalse(key, prefs.contains(key));
        assertFalse(watch.connected());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent next;
        // Skips started intents that name DeviceManagementActivity until it reaches another one;
        // if the queue ran out first, next would be null and the loop would throw.
        do
            next = next_activity();
        while (next.getComponent().getClassName().equals(DeviceManagementActivity.class.getName()));
        assertEquals(PairingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(management.isFinishing());
    }

    @Test
    public void raw_frames_decode_by_each_rule() {
        // Decodes with no screen or service, feeding handleData the string form of Phone.FRAME.
        BrirenexDevice device = new BrirenexDevice("watch", Phone.WATCH_ADDRESS);
        device.handleData(Utils.bytes2String(Phone.FRAME));
        assertEquals(15f, device.getFunctionAt(0).getData(), 0);       // single token
        // With bytes 120 and 80 the expected value is 30800.
        assertEquals(120 * 256 + 80, device.getFunctionAt(3).getData(), 0); // msb * 256 + lsb
        assertEquals(40f, device.getFunctionAt(4).getData(), 0);       // PP: high byte - low byte
        assertEquals(100f, device.getFunctionAt(5).getData(), 0);
        // Byte 165 of the frame gives 36.5; a tolerance is needed because the result is a float
        // division.
        assertEquals(36.5f, device.getFunctionAt(7).getData(), 0.001); // (n + 200) / 10
        assertEquals(5.2f, device.getFunctionAt(10).getData(), 0.001); // CO in tenths
        assertEquals(3.0f, device.getFunctionAt(11).getData(), 0.001); // CI in tenths
        // 1200 equals 4 * 256 + 176, from two adjacent bytes of Phone.FRAME.
        assertEquals(1200f, device.getFunctionAt(12).getData(), 0);
    }
}
