/*
 * Reads one characteristic as a queued step, reporting in progress whatever readCharacteristic
 * returns.
 */
package telvitra;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE.Device_SM_Flow;

public class gatt_read_opration extends gatt_operation
{
    public gatt_read_opration(BluetoothGattCharacteristic characteristic, BluetoothGatt BluetoothGatt, Device_SM_Flow device_sm_flow, String name)
    {
        super(characteristic, BluetoothGatt, device_sm_flow, name);
    }

    @Override
    public int my_operation()
    {
        // The read is asynchronous, so the value arrives later through the GATT callback rather
        // than here.
        mBluetoothGatt.readCharacteristic(mcharacteristic);
        return GATT_OPERATION_IN_PROGRESS;
    }
}
