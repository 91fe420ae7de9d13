/*
 * Base reading that holds a numeric value from hex input and a separate text value from JSON. The
 * text is "-" and the number 0 until set, and subclasses override the int setter to scale.
 */
package model;

public class Function {
    private FunctionProperties properties;
    protected float data;
    protected  String data_string;


    public Function(FunctionProperties properties) {
        this.properties = properties;
        data_string = "-";
    }

    public void setData(int data) {
        this.data = data;
    }
    public float getData() {
        return data;
    }


    public void setData(String data) {
        this.data_string = data;
    }
    public String getDataString() {

        return data_string;
    }

    public FunctionProperties getProperties() {
        return properties;
    }

}
