package phone;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.UUID;

import cloud.brirenex.HOME_CARE.BluetoothLeService;

/**
 * Part of the watch stand-in: an LE scan hears the watches in range that advertise a service it
 * filters on (robolectric.properties names this shadow).
 */
@Implements(BluetoothAdapter.class)
public class WatchAdapter extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean startLeScan(UUID[] uuids, BluetoothAdapter.LeScanCallback callback) {
        if (!super.startLeScan(uuids, callback))
            return false;
        for (Watch watch : Watch.in_range.values()) {
            if (uuids == null || Arrays.asList(uuids).contains(BluetoothLeService.UUID_BIO_BEAT_SERVICE))
                watch.advertise(this, callback);
        }
        return true;
    }
}
