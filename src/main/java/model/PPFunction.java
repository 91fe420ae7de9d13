/*
 * Turns the combined msb/lsb value into their difference: 30800 = 120 * 256 + 80 gives 120 - 80 =
 * 40.
 */
package model;

public class PPFunction extends Function {
    public PPFunction(FunctionProperties properties) {
        super(properties);
    }

    @Override
    public void setData(int data) {
        int systolic = data / 256;
        int diastolic = data % 256;
        super.setData(systolic - diastolic);
    }
}
