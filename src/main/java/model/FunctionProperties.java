/*
 * Describes how one reading is labelled, drawn and located in the device's hex tokens. Name and
 * icon hold Android resource ids, and colours are kept as hex strings that are parsed on each
 * getColors call. Three position fields use NONE_POSITION to show whether the single-position
 * layout or the msb/lsb layout applies.
 */
package model;

import android.graphics.Color;

public class FunctionProperties {

    /**
     * Sentinel for an unused position; handleData(String) compares against it.
     */
    public static final int NONE_POSITION = -1;

    private int name;
    private String codeName;
    private String unit;
    private int icon;
    private String[] colors;
    private int dataPositionInArray;
    private int msbPositionInArray;
    private int lsbPositionInArray;


    /**
     * Parameter order here puts unit before codeName, unlike the other constructors. No positions
     * are set, so handleData(String) never updates a reading built this way, and the icon stays 0.
     */
    public FunctionProperties(int name, String unit, String codeName) {
        this.name = name;
        this.codeName = codeName;
        this.unit = unit;
        this.colors = new String[]{"#ffffff", "#ffffff"};


        dataPositionInArray = NONE_POSITION;
        msbPositionInArray = NONE_POSITION;
        lsbPositionInArray = NONE_POSITION;

    }

    /**
     * Used when data is in one position in data array.
     */
    public FunctionProperties(int name, String codeName, String unit, int icon, String[] colors, int dataPositionInArray) {
        this.name = name;
        this.codeName = codeName;
        this.unit = unit;
        this.icon = icon;
        this.colors = colors;
        this.dataPositionInArray = dataPositionInArray;
        msbPositionInArray = NONE_POSITION;
        lsbPositionInArray = NONE_POSITION;
    }

    /**
     * Used when data is in two positions in data array.
     */
    public FunctionProperties(int name, String codeName, String unit, int icon, String[] colors,
                              int msbPositionInArray, int lsbPositionInArray) {
        this.name = name;
        this.codeName = codeName;
        this.unit = unit;
        this.icon = icon;
        this.colors = colors;
        dataPositionInArray = NONE_POSITION;
        this.msbPositionInArray = msbPositionInArray;
        this.lsbPositionInArray = lsbPositionInArray;
    }

    public int getName() {
        return name;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getUnit() {
        return unit;
    }

    public int getIcon() {
        return icon;
    }

    public int[] getColors() {
        // Color.parseColor throws IllegalArgumentException for an unparseable string, and a new
        // array is built on every call.
        int[] result = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            result[i] = Color.parseColor(colors[i]);
        }
        return result;
    }

    public int getDataPositionInArray() {
        return dataPositionInArray;
    }

    public int getMsbPositionInArray() {
        return msbPositionInArray;
    }

    public int getLsbPositionInArray() {
        return lsbPositionInArray;
    }
}
