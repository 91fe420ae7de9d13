/*
 * Tests the Bluetooth link between the app's service and the Watch: connecting, the set-up reads,
 * writes and notifications, live and offline frames, storage in home_care.db, upload, and the GATT
 * operation queue in Device_SM_Flow. The Watch answers each request on the main looper after its
 * set delay, and it refuses a new request while one is pending. Tests therefore advance the clock
 * with Phone.idle, or use Phone.await, before checking what the watch received. The last tests
 * build a second Device_SM_Flow on the connected GATT and fill its queue directly, to check
 * canceled steps and the five-second busy retry.
 */
package cloud.brirenex.HOME_CARE;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

import phone.Phone;
import telvitra.gatt_write_ack_operation;
import telvitra.gatt_write_interval_operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WatchLinkTest extends AppTestBase {
    /**
     * The watch sends stored records on OFFLINE, and the app acknowledges each one by writing to
     * ACK.
     */
    private static final java.util.UUID OFFLINE = Device_SM_Flow.UUID_BIO_BEAT_OFFLINE_CHARACTERISTIC;
    private static final java.util.UUID ACK = Device_SM_Flow.UUID_BIO_BEAT_OFFLINE_ACK;

    /**
     * Opens the app's database read-only and selects the serial and raw frame of rows with the
     * given online_device flag; the tests use 1 for live frames and 0 for offline records.
     */
    private Cursor rows(int online) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("home_care.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        return db.rawQuery("SELECT serial, measurement_data FROM measurements WHERE online_device = ?", new String[]{String.valueOf(online)});
    }

    private String ble_log() throws java.io.IOException {
        // Returns the whole BLE log as text, in the platform's default charset.
        return new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("ble_log.txt").toPath()));
    }

    @Test
    public void the_service_connects_to_the_stored_watch() {
        pair();
        live = org.robolectric.Robolectric.buildActivity(DeviceControlActivity.class).setup();
        // start_service runs the service the app asked for, and await turns the looper in 10 ms
        // steps with real sleeps, failing after five real seconds.
        service = Phone.start_service();
        Phone.await(() -> watch.connected(), Duration.ofSeconds(5));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> DeviceCallback.ACTION_GATT_CONNECTED.equals(i.getAction())));
        assertTrue(app.getFileStreamPath("ble_log.txt").length() > 0);
    }

    @Test
    public void a_dropped_link_reopens_the_logs_and_waits_to_reconnect() throws Exception {
        live_screen();
        // A dropped link sets mConnectionState to 0 but keeps the service running, and the
        // disconnect is the last line of the log.
        watch.out_of_range();
        Phone.idle(Duration.ofMillis(100));
        assertEquals(0, service.device_manager.mConnectionState);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(ble_log().endsWith(" gatt disconnect event\n"));

        // Back in range, the watch restores the link itself. A second date write shows that the
        // set-up ran again, and state 2 marks the link as up.
        watch.in_range();
        Phone.await(() -> watch.written(Device_SM_Flow.UUID_BIO_BEAT_DATE_CHARACTERISTIC).size() == 2, Duration.ofSeconds(5));
        assertEquals(2, service.device_manager.mConnectionState);
    }

    @Test
    public void set_up_reads_the_serial_writes_date_notifications_and_interval() {
        live_screen();
        assertEquals(String.valueOf(Phone.WATCH_SERIAL), prefs.getString("serial", null));
        List<byte[]> dates = watch.written(Device_SM_Flow.UUID_BIO_BEAT_DATE_CHARACTERISTIC);
        // Each set-up writes the date once, as 7 bytes.
        assertEquals(1, dates.size());
        assertEquals(7, dates.get(0).length);
        assertTrue(watch.notifying(LIVE));
        assertTrue(watch.notifying(OFFLINE));
        List<byte[]> intervals = watch.written(Device_SM_Flow.UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC);
        // The watch's interval starts as {1, 44}; the last write, {0, 5}, sets it to the 5 that
        // connected_flow later reads.
        assertArrayEquals(new byte[]{0, 5}, intervals.get(intervals.size() - 1));
    }

    @Test
    public void a_live_frame_is_shown_logged_stored_uploaded_and_reads_the_versions() throws Exception {
        // The backend takes uploads on the measurements path for this serial, and
        // try-with-resources closes it even when an assertion fails.
        try (Backend backend = new Backend("home_care/" + Phone.WATCH_SERIAL + "/measurements")) {
            live_screen();
            watch.send(LIVE, Phone.FRAME);
            // The versions are read only after a frame arrives, so waiting for them also waits for
            // the frame to be handled.
            Phone.await(() -> prefs.contains("mcu version"), Duration.ofSeconds(5));
            assertEquals("MCU 1.4.2", prefs.getString("mcu version", null));
            assertEquals("BLE 2.0.7", prefs.getString("ble version", null));
            assertEquals("72", row_value((RecyclerView) live.get().findViewById(R.id.functionsList), 2));
            assertTrue(ble_log().contains(" " + Utils.bytes2String(Phone.FRAME)));

            Cursor stored = rows(1);
            assertTrue(stored.moveToFirst());
            assertEquals(String.valueOf(Phone.WATCH_SERIAL), stored.getString(0));
            assertEquals(Utils.bytes2String(Phone.FRAME), stored.getString(1));

            // next() returns the body of the upload as JSON text.
            JSONObject uploaded = new JSONObject(backend.next());
            assertEquals(Utils.bytes2String(Phone.FRAME), uploaded.getString("measurement_data"));
            assertEquals(1, uploaded.getInt("online_device"));
        }
    }

    @Test
    public void a_short_live_frame_is_neither_shown_nor_stored() {
        live_screen();
        // A three-byte frame is too short, so nothing is shown and the database file is never
        // created.
        watch.send(LIVE, new byte[]{0, 1, 44});
        Phone.idle(Duration.ofSeconds(1));
        assertEquals("-", row_value((RecyclerView) live.get().findViewById(R.id.functionsList), 2));
        assertFalse(app.getDatabasePath("home_care.db").exists());
    }

    @Test
    public void an_offline_record_is_stored_and_acknowledged() {
        live_screen();
        watch.send(OFFLINE, Phone.FRAME);
        Phone.await(() -> !watch.written(ACK).isEmpty(), Duration.ofSeconds(5));
        // The acknowledgment is the single byte 6.
        assertArrayEquals(new byte[]{6}, watch.written(ACK).get(0));
        Cursor stored = rows(0);
        assertTrue(stored.moveToFirst());
        assertEquals(Utils.bytes2String(Phone.FRAME), stored.getString(1));
    }

    @Test
    public void a_watch_without_offline_records_is_still_set_up() {
        // The OFFLINE characteristic is removed before connecting; set-up still completes and
        // never turns on notifications for it.
        watch.without(OFFLINE);
        live_screen();
        assertFalse(watch.notifying(OFFLINE));
    }

    @Test
    public void records_sent_to_a_slow_watch_are_acknowledged_one_at_a_time() {
        live_screen();
        // past the retries that the set-up left behind
        Phone.idle(Duration.ofSeconds(6));
        // Each answer takes three seconds, and the watch refuses a request while one is pending,
        // so the three acknowledgments must wait their turn; fifteen seconds leave room for them.
        watch.slow(3000);
        for (int record = 0; record < 3; record++) {
            watch.send(OFFLINE, Phone.FRAME);
            Phone.idle(Duration.ofMillis(100));
        }
        Phone.idle(Duration.ofSeconds(15));
        assertEquals(3, watch.written(ACK).size());
    }

    private Device_SM_Flow connected_flow() {
        DeviceManager manager = service.device_manager;
        // A second flow on the same GATT, manager and service, using the callback that
        // DeviceCallback.getDeviceCallback returns for this address.
        Device_SM_Flow flow = new Device_SM_Flow(manager.mBluetoothGatt, manager, service, DeviceCallback.getDeviceCallback(manager.address, service, manager));
        // past the retries that the set-up left behind
        Phone.idle(Duration.ofSeconds(6));
        return flow;
    }

    @Test
    public void a_canceled_step_lets_the_queue_move_on() {
        live_screen();
        Device_SM_Flow flow = connected_flow();
        // The set-up already wrote 5 as the interval.
        assertEquals(5, flow.interval);
        // the interval is already 5: this write is canceled
        flow.gatt_operations.add(new gatt_write_interval_operation(service_characteristic(Device_SM_Flow.UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC), manager_gatt(), flow, "interval", 5));
        flow.gatt_operations.add(new gatt_write_ack_operation(service_characteristic(ACK), manager_gatt(), flow, "ack"));
        flow.do_next_operation(false);
        Phone.idle(Duration.ofMillis(100));
        // Exactly one ack means the canceled interval step did not hold up the write after it.
        assertEquals(1, watch.written(ACK).size());
    }

    @Test
    public void a_busy_queue_retries_after_five_seconds() {
        live_screen();
        Device_SM_Flow flow = connected_flow();
        // an answer that never came leaves the queue busy
        flow.gatt_busy = true;
        flow.gatt_operations.add(new gatt_write_ack_operation(service_characteristic(ACK), manager_gatt(), flow, "ack"));
        flow.do_next_operation(false);
        // Nothing is written at four seconds and the ack appears at five, so a busy queue waits
        // five seconds before it runs the next operation.
        Phone.idle(Duration.ofSeconds(4));
        assertTrue(watch.written(ACK).isEmpty());
        Phone.idle(Duration.ofSeconds(1));
        assertEquals(1, watch.written(ACK).size());
    }

    private android.bluetooth.BluetoothGatt manager_gatt() {
        // This is the GATT connection that the app's device manager opened to the watch.
        return service.device_manager.mBluetoothGatt;
    }

    private android.bluetooth.BluetoothGattCharacteristic service_characteristic(java.util.UUID uuid) {
        // Looks up the characteristic on the service discovered over that connection, so the
        // queued operations act on the characteristics the app itself uses.
        return manager_gatt().getService(BluetoothLeService.UUID_BIO_BEAT_SERVICE).getCharacteristic(uuid);
    }
}
