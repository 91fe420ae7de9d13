/*
 * Cardiac index reading that divides the raw value by ten, so 32 becomes 3.2.
 */
package model;

public class CIFunction extends Function {
    public CIFunction(FunctionProperties properties) {
        super(properties);
    }
    @Override
    public void setData(int data) {
        this.data = data/10f;
    }
}
