/*
 * Turns on notifications for one characteristic as a single queued GATT step. It enables them
 * locally through BluetoothGatt and then writes the enable value into the characteristic's
 * descriptor. The step reports in progress once that write has been issued.
 */
package telvitra;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import cloud.brirenex.HOME_CARE.BluetoothLeService;
import cloud.brirenex.HOME_CARE.Device_SM_Flow;

public class gatt_notify_operation extends gatt_operation
{
    private final BluetoothGattDescriptor descriptor;

    public gatt_notify_operation(BluetoothGattCharacteristic characteristic, BluetoothGatt BluetoothGatt, Device_SM_Flow device_sm_flow, String name)
    {
        super(characteristic, BluetoothGatt, device_sm_flow, name);
        // Looked up once here, and my_operation uses it directly, so the characteristic must carry
        // this descriptor. Without a characteristic, do_operation reports the step canceled.
        descriptor = mcharacteristic == null ? null : mcharacteristic.getDescriptor(BluetoothLeService.UUID_BIO_BEAT_DESCRIPTOR);
    }

    @Override
    public int my_operation()
    {
        // This only affects the Android side; the descriptor write below is what asks the
        // peripheral to notify.
        mBluetoothGatt.setCharacteristicNotification(mcharacteristic, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean b = mBluetoothGatt.writeDescriptor(descriptor);
        Log.i("TAG_SCAN" , "descriptor write = " + String.valueOf(b));
        // The write's boolean result is only logged, and the status returned is in progress either
        // way.
        return GATT_OPERATION_IN_PROGRESS;
    }
}
