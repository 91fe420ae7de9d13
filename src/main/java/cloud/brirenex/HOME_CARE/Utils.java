package cloud.brirenex.HOME_CARE;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {
    private final static String TAG = Utils.class.getSimpleName();

    /**
     * Appends one line to a log file of BluetoothLeService. A failed write is only logged.
     */
    public static void print2log(Writer log_file, String line) {
        if (log_file == null)
            return;
        try {
            log_file.write(line + "\n");
            log_file.flush();
        } catch (IOException e) {
            Log.w(TAG, "print2log failed", e);
        }
    }

    /**
     * Each byte becomes two uppercase hex digits and a space: {0x01, 0xAB} gives "01 AB ".
     */
    public static String bytes2String(byte[] data) {
        return Device_SM_Flow_old.bytes2String(data);
    }

    public static String bytes2asci(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII).trim();
    }

    /**
     * GMT date and time as "yyyy-MM-dd-HH-mm-ss": digits and dashes only.
     */
    public static String getDateTimeGMT() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date());
    }

    /**
     * Asks BluetoothLeService to disconnect the watch, as DeviceControlActivity.device_disconnect does.
     */
    public static void disconnectDevice(Context context) {
        Intent bi = new Intent("com.brirenex.bluetooth.le.ACTION_SERVICE_DISCONNECT");
        context.sendBroadcast(bi);
    }
}
