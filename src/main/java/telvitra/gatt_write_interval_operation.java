/*
 * Writes a reporting interval as a two-byte big-endian value, but only when it is non-zero and
 * differs from the interval the flow already holds. Otherwise nothing is sent and the step reports
 * canceled.
 */
package telvitra;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cloud.brirenex.HOME_CARE.Device_SM_Flow;

public class gatt_write_interval_operation extends gatt_operation
{
    private int interval;

    public gatt_write_interval_operation(BluetoothGattCharacteristic characteristic, BluetoothGatt BluetoothGatt,
                                  Device_SM_Flow device_sm_flow, String name, int interval)
    {
        super(characteristic, BluetoothGatt, device_sm_flow, name);
        this.interval = interval;
    }

    @Override
    public int my_operation()
    {
        int op_status = GATT_OPERATION_CANCELED;
        if (interval == 0)
        {
            Log.i("gatt_operation ", String.valueOf(getClass()) + mname + " interval is 0");
        } else
        {
            if (interval == mdevice_sm_flow.interval)
            {
                Log.i("gatt_operation ", String.valueOf(getClass()) + mname + " interval is equal");
            } else
            {
                // Both special cases match the general encoding: 5 = 0 * 256 + 5 and 300 = 1 * 256
                // + 44.
                if (interval == 5)
                {
                    mcharacteristic.setValue(new byte[]{0, 5});
                    Log.i("Device_SM_Flow ", "5 seconds set");
                } else if (interval == 300)
                {
                    mcharacteristic.setValue(new byte[]{1, 44});
                    Log.i("Device_SM_Flow ", "5 minutes set");
                } else
                {
                    // High byte comes first, so 60 becomes {0, 60}; bits above the low 16 are lost
                    // in the byte casts.
                    mcharacteristic.setValue(new byte[]{(byte) (interval >> 8), (byte) interval});
                }

                Log.i("interval", "write interval = " + String.valueOf(interval));
                mBluetoothGatt.writeCharacteristic(mcharacteristic);
                op_status = GATT_OPERATION_IN_PROGRESS;
            }
        }
        return op_status;
    }
}
