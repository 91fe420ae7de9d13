/*
 * Temperature reading stored as (raw + 200) / 10, so a raw 165 gives 36.5.
 */
package model;

public class TemperatureFunction extends Function {
    public TemperatureFunction(FunctionProperties properties) {
        super(properties);
    }

    @Override
    public void setData(int data) {
        this.data = (data + 200)/10f;
    }
}
