/*
 * Blood pressure reading that keeps Function's storage and setters unchanged.
 */
package model;

public class BPFunction extends Function {

    public BPFunction(FunctionProperties properties) {
        super(properties);
    }
}
