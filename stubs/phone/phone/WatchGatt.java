/*
 * Forwards reads, writes and disconnects on a GATT link to the in-range Watch stored under the
 * remote device's address.
 */
package phone;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the watch stand-in: hands the app's GATT requests to the Watch at the other end of the
 * link (robolectric.properties names this shadow).
 */
@Implements(BluetoothGatt.class)
public class WatchGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    private Watch watch() {
        return Watch.in_range.get(gatt.getDevice().getAddress());
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return watch().read(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return watch().write(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return watch().write(descriptor);
    }

    @Implementation
    @Override
    protected void disconnect() {
        watch().disconnect();
    }
}
