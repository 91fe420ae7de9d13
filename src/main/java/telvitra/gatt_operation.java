/*
 * Base for one-step GATT requests run by a Device_SM_Flow. do_operation runs each instance at most
 * once: it checks for a characteristic, calls the subclass's my_operation and passes the returned
 * status to operation_done. The subclass decides whether a request was actually sent.
 */
package telvitra;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import cloud.brirenex.HOME_CARE.Device_SM_Flow;

public abstract class gatt_operation {
    /**
     * IN_PROGRESS means a request was handed to BluetoothGatt; CANCELED means nothing was sent.
     */
    public static final int GATT_OPERATION_IN_PROGRESS = 1;
    public static final int GATT_OPERATION_CANCELED = 2;
    BluetoothGattCharacteristic mcharacteristic;
    BluetoothGatt mBluetoothGatt ;
    Device_SM_Flow mdevice_sm_flow;
    String mname;
    private boolean invoked;


    public gatt_operation(BluetoothGattCharacteristic characteristic, BluetoothGatt BluetoothGatt, Device_SM_Flow device_sm_flow, String name)
    {
        mcharacteristic = characteristic;
        mBluetoothGatt = BluetoothGatt;
        mdevice_sm_flow = device_sm_flow;
        mname = name;
        invoked = false;
    }

    public void do_operation()
    {
        // A second call on the same instance does nothing, so operation_done is never reported
        // twice for one step.
        if (!invoked)
        {
            invoked = true;
            Log.i("gatt_operation ", String.valueOf(getClass()) + " " + mname);
            if (mcharacteristic == null)
            {
                Log.i("gatt_operation ", String.valueOf(getClass()) + mname + " mcharacteristic == null");
                mdevice_sm_flow.operation_done(GATT_OPERATION_CANCELED);
            }
            else
            {
                int op_status = my_operation();
                mdevice_sm_flow.operation_done(op_status);

            }
        }
    }

    abstract protected int my_operation();

}
