/*
 * Writes a single unsigned byte, 6, at offset 0 of the characteristic, then reports the step in
 * progress.
 */
package telvitra;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE.Device_SM_Flow;

public class gatt_write_ack_operation extends gatt_operation
{

    public gatt_write_ack_operation(BluetoothGattCharacteristic characteristic, BluetoothGatt BluetoothGatt, Device_SM_Flow device_sm_flow, String name)
    {
        super(characteristic, BluetoothGatt, device_sm_flow, name);
    }


    @Override
    protected int my_operation()
    {
        // setValue replaces the characteristic's stored value before the write sends it.
        mcharacteristic.setValue(6,BluetoothGattCharacteristic.FORMAT_UINT8,0);
        mBluetoothGatt.writeCharacteristic(mcharacteristic);
        return GATT_OPERATION_IN_PROGRESS;
    }
}
