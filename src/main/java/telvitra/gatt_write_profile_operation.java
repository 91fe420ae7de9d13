/*
 * Writes a profile byte array to the characteristic unless it is null or equal by content to the
 * profile the flow already holds. In those two cases nothing is sent and the step reports
 * canceled.
 */
package telvitra;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cloud.brirenex.HOME_CARE.Device_SM_Flow;

import java.util.Arrays;

public class gatt_write_profile_operation extends gatt_operation {
    byte[] profile;

    public gatt_write_profile_operation(BluetoothGattCharacteristic characteristic, BluetoothGatt BluetoothGatt,
                                 Device_SM_Flow device_sm_flow, String name, byte[] profile)
    {
        super(characteristic, BluetoothGatt, device_sm_flow, name);
        this.profile = profile;
    }

    @Override
    public int my_operation()
    {
        int op_status = GATT_OPERATION_CANCELED;
        if (profile == null)
        {
            Log.i("gatt_operation ", String.valueOf(getClass()) + mname + " profile is null");
        } else
        {
            // Arrays.equals compares element by element; if the flow's profile is null and this
            // one is not, they differ and the write goes ahead.
            if (Arrays.equals(profile, mdevice_sm_flow.profile))
            {
                Log.i("gatt_operation ", String.valueOf(getClass()) + mname + " profile is equal");
            } else
            {
                mcharacteristic.setValue(profile);
                mBluetoothGatt.writeCharacteristic(mcharacteristic);
                op_status = GATT_OPERATION_IN_PROGRESS;
            }
        }
        return op_status;
    }
}
