/*
 * Writes the phone's current local time to the characteristic as seven bytes, in the order year,
 * month, day, hour, minute, second.
 */
package telvitra;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE.Device_SM_Flow;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class gatt_write_date_opration extends gatt_operation
{
    public gatt_write_date_opration(BluetoothGattCharacteristic characteristic, BluetoothGatt BluetoothGatt, Device_SM_Flow device_sm_flow, String name)
    {
        super(characteristic, BluetoothGatt, device_sm_flow, name);
    }

    @Override
    public int my_operation()
    {
        // This format makes every field a decimal number, with months counted from 1 and hours
        // from 0 to 23; splitting on "-" gives six parts.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date();
        String date_s =  dateFormat.format(date);
        String [] date_s_arr = date_s.split("-");
        ByteBuffer bb = ByteBuffer.allocate(7);
        for (String element : date_s_arr)
        {
            int value = Integer.parseInt(element);
            // Only the year exceeds 255, and it is sent high byte first in two bytes, so the
            // buffer fills as 2 + 5 = 7 bytes. A year of 255 or less would take one byte and leave
            // the last byte zero.
            if(value > 255)
            {
                bb.put((byte) (value>>>8));
                bb.put((byte) value);
            }
            else
            {
                bb.put((byte) value);
            }
        }
        byte[] date_b_arr = bb.array();
        mcharacteristic.setValue(date_b_arr);
        mBluetoothGatt.writeCharacteristic(mcharacteristic);
        return GATT_OPERATION_IN_PROGRESS;
    }
}
