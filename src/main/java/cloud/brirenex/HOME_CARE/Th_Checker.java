package cloud.brirenex.HOME_CARE;

/**
 * Thresholds from the cloud as triples {byte index in the frame, lowest, highest}.
 */
public class Th_Checker {
    private final int[] th_array;

    public Th_Checker(int[] th_array) {
        this.th_array = th_array;
    }

    // True when a listed byte, read unsigned, lies outside its range.
    public boolean check_measurement_th(byte[] measurements_bytes) {
        for (int i = 0; i + 2 < th_array.length; i += 3) {
            int value = measurements_bytes[th_array[i]] & 0xff;
            if (value < th_array[i + 1] || value > th_array[i + 2])
                return true;
        }
        return false;
    }
}
