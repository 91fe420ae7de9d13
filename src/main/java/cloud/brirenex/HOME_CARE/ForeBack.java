/*
 * Holds a foreground flag that set_for_back takes from its caller only while the interval is the
 * default 300; any other interval forces the flag to true.
 */
package cloud.brirenex.HOME_CARE;

public class ForeBack {

    public boolean is_fore;
    private BluetoothLeService mservice;
    private int interval = 300;

    public ForeBack(BluetoothLeService service) {
        mservice = service;
        is_fore = false;
    }

    public void set_for_back(boolean b)
    {
        if (interval==300)
            is_fore = b;
        else
            is_fore = true;
        Utils.print2log(BluetoothLeService.log_file_cloud, DeviceControlActivity.getDateTime() + "set_for_back = " + is_fore);
    }

    public void setInterval(int i) { interval = i; }
}
