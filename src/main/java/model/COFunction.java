/*
 * Cardiac output reading scaled by one tenth, so a raw 45 is stored as 4.5.
 */
package model;

public class COFunction extends Function {
    public COFunction(FunctionProperties properties) {
        super(properties);
    }
    @Override
    public void setData(int data) {
        this.data = data / 10f;
    }
}
