package cloud.brirenex.HOME_CARE;

/**
 * One measurement frame of the watch, as stored in the local database and uploaded to the cloud.
 */
public class BB_Measurements {
    private String measurement_data;
    // 1 = live measurement, 0 = offline record
    private int online_device;
    private String serial;
    // GMT yyyyMMddHHmmss
    private long app_timestamp;

    public String getMeasurement_data() {
        return measurement_data;
    }

    public void setMeasurement_data(String measurement_data) {
        this.measurement_data = measurement_data;
    }

    public int getOnline_device() {
        return online_device;
    }

    public void setOnline_device(int online_device) {
        this.online_device = online_device;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public long getApp_timestamp() {
        return app_timestamp;
    }

    public void setApp_timestamp(long app_timestamp) {
        this.app_timestamp = app_timestamp;
    }
}
