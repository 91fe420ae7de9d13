package phone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import cloud.brirenex.HOME_CARE.BluetoothLeService;
import cloud.brirenex.HOME_CARE.Device_SM_Flow;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the vital-signs watch (a device), over Robolectric's Bluetooth shadows: it answers
 * LE scans that look for its service (WatchAdapter), takes the GATT connection, serves every
 * characteristic that Device_SM_Flow looks up, answers reads from its own state, keeps what is
 * written (WatchGatt) and sends the frames that its caller gives it. Like a real link it answers
 * on the main looper, after the call that asked, and refuses a request while another one waits
 * for its answer.
 */
public class Watch {
    static final Map<String, Watch> in_range = new HashMap<>();

    public final String address;
    private final String name;
    private final BluetoothGattService service;
    private final Map<UUID, byte[]> state = new HashMap<>();
    private final Map<UUID, List<byte[]>> written = new HashMap<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private long answer_millis;
    private boolean answering;

    public Watch(String address, String name, int serial) {
        this.address = address;
        this.name = name;
        service = new BluetoothGattService(BluetoothLeService.UUID_BIO_BEAT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(Device_SM_Flow.UUID_BIO_BEAT_IDENTITY_CHARACTERISTIC, new byte[]{1});
        add(Device_SM_Flow.UUID_BIO_BEAT_SERIAL_CHARACTERISTIC, ByteBuffer.allocate(4).putInt(serial).array());
        add(Device_SM_Flow.UUID_BIO_BEAT_INTERVAL_CHARACTERISTIC, new byte[]{1, 44});
        add(Device_SM_Flow.UUID_BIO_BEAT_PROFILE_CHARACTERISTIC, new byte[13]);
        add(Device_SM_Flow.UUID_BIO_BEAT_DATE_CHARACTERISTIC, new byte[7]);
        add(Device_SM_Flow.UUID_BIO_BEAT_MCU_VERSION_CHARACTERISTIC, "MCU 1.4.2".getBytes(StandardCharsets.US_ASCII));
        add(Device_SM_Flow.UUID_BIO_BEAT_BLE_VERSION_CHARACTERISTIC, "BLE 2.0.7".getBytes(StandardCharsets.US_ASCII));
        add(BluetoothLeService.UUID_BIO_BEAT_CHARACTERISTIC, new byte[0]);
        add(Device_SM_Flow.UUID_BIO_BEAT_OFFLINE_CHARACTERISTIC, new byte[0]);
        add(Device_SM_Flow.UUID_BIO_BEAT_OFFLINE_ACK, new byte[]{0});
    }

    private void add(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_BIO_BEAT_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        state.put(uuid, value);
        written.put(uuid, new ArrayList<byte[]>());
    }

    /**
     * Switched on near the phone: scans find it and the app can connect to it; a link that it
     * dropped comes back.
     */
    public Watch in_range() {
        in_range.put(address, this);
        if (gatt != null)
            handler.post(() -> shadowOf(gatt).notifyConnection(address));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new_gatt -> {
            gatt = new_gatt;
            shadowOf(gatt).addDiscoverableService(service);
            handler.post(() -> shadowOf(gatt).notifyConnection(address));
        });
        return this;
    }

    /** Gone from the phone: scans miss it and an open link drops. */
    public void out_of_range() {
        in_range.remove(address);
        if (connected())
            disconnect();
    }

    /** A model without the given characteristic. */
    public Watch without(UUID uuid) {
        service.getCharacteristics().remove(service.getCharacteristic(uuid));
        return this;
    }

    /** Takes the given time to answer each request, as over a weak link. */
    public Watch slow(long millis) {
        answer_millis = millis;
        return this;
    }

    /** Takes one request at a time: false while another waits for its answer. */
    private boolean answer(Runnable answer) {
        if (answering)
            return false;
        answering = true;
        handler.postDelayed(() -> {
            answering = false;
            answer.run();
        }, answer_millis);
        return true;
    }

    /** Advertises once a second while the scan that asked is on. */
    void advertise(ShadowBluetoothAdapter adapter, BluetoothAdapter.LeScanCallback callback) {
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // one AD structure: the complete list of 128-bit service UUIDs, least significant byte first
        final byte[] record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(service.getUuid().getLeastSignificantBits()).putLong(service.getUuid().getMostSignificantBits()).array();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (in_range.get(address) == Watch.this && adapter.getLeScanCallbacks().contains(callback)) {
                    callback.onLeScan(device, -60, record);
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    boolean read(BluetoothGattCharacteristic characteristic) {
        return answer(() -> {
            characteristic.setValue(state.get(characteristic.getUuid()));
            shadowOf(gatt).readIncomingCharacteristic(characteristic);
        });
    }

    boolean write(BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue().clone();
        return answer(() -> {
            state.put(characteristic.getUuid(), value);
            written.get(characteristic.getUuid()).add(value);
            shadowOf(gatt).writeIncomingCharacteristic(characteristic);
        });
    }

    boolean write(BluetoothGattDescriptor descriptor) {
        final boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return answer(() -> {
            if (enable)
                notifying.add(descriptor.getCharacteristic().getUuid());
            else
                notifying.remove(descriptor.getCharacteristic().getUuid());
            shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
    }

    void disconnect() {
        handler.post(() -> shadowOf(gatt).notifyDisconnection(address));
    }

    /** Sends a frame on a characteristic whose notifications the app has switched on. */
    public void send(UUID uuid, byte[] frame) {
        handler.post(() -> {
            if (!notifying.contains(uuid))
                return;
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            characteristic.setValue(frame);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        });
    }

    public boolean notifying(UUID uuid) {
        return notifying.contains(uuid);
    }

    /** What the app wrote to a characteristic, oldest first. */
    public List<byte[]> written(UUID uuid) {
        return written.get(uuid);
    }

    public byte[] value(UUID uuid) {
        return state.get(uuid);
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }
}
