/*
 * Holds one device's fourteen readings and fills them from either of two input forms. The
 * constructor builds the readings in a fixed order, and both handleData methods rely on that
 * order. handleData(String) picks tokens from a hex string using each reading's positions, and
 * handleData(JSONObject) writes text values by list index. Numeric and text values go into
 * separate fields of each Function, so the two methods do not overwrite each other. Readers walk
 * the list with getFunctionsCount and getFunctionAt.
 */
package model;

import android.util.Log;

import cloud.brirenex.HOME_CARE.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrirenexDevice {
    private String name;
    private String macAddress;
    /**
     * Filled once by the constructor; indexes 0 to 13 follow the order that handleData(JSONObject)
     * assumes.
     */
    private List<Function> functions;

    public BrirenexDevice(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
        functions = new ArrayList<>();
        // Must run before any handleData call, since both methods read this list.
        addFunctions();
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Function getFunctionAt(int index) {
        // An index at or past the end yields null, but a negative index still throws from
        // List.get.
        return index < functions.size() ? functions.get(index) : null;
    }

    public int getFunctionsCount() {
        return functions.size();
    }

    // data is a whitespace separated list of hex values
    public void handleData(String data) {
        // Positions count these tokens from zero, and the highest position used is 17, so at least
        // 18 tokens are needed or the array access throws. A token that is not hex makes parseInt
        // throw, and readings handled before it keep their new values.
        String[] dataArray = data.split("\\s+");
        for (Function function : functions) {

            FunctionProperties properties = function.getProperties();

            // if need data form one place
            if (properties.getDataPositionInArray() != FunctionProperties.NONE_POSITION) {
                function.setData(Integer.parseInt(dataArray[properties.getDataPositionInArray()], 16));
            } else

            // if need data form two places and build int with msb << 8 and lsb
            if (properties.getMsbPositionInArray() != FunctionProperties.NONE_POSITION
                    && properties.getLsbPositionInArray() != FunctionProperties.NONE_POSITION) {
                int msb = Integer.parseInt(dataArray[properties.getMsbPositionInArray()], 16);
                int lsb = Integer.parseInt(dataArray[properties.getLsbPositionInArray()], 16);
                // Example: tokens "01" and "2C" give 1 * 256 + 44 = 300. Blood pressure and pulse
                // pressure both read positions 8 and 9, and PPFunction splits this combined value
                // back into its two bytes.
                function.setData(msb * 256 + lsb);
            }
        }
    }

    public void handleData(JSONObject jsonObject) {

        try {
            // Each call hard-codes the index from addFunctions, so adding or reordering a reading
            // means changing these lines too. Blood pressure is read from the key "bp", not from
            // its code name.
            functions.get(0).setData(jsonObject.getString("rr"));
            functions.get(1).setData(jsonObject.getString("spo2"));
            functions.get(2).setData(jsonObject.getString("hr"));
            functions.get(3).setData(jsonObject.getString("bp"));
            functions.get(4).setData(jsonObject.getString("pp"));
            functions.get(5).setData(jsonObject.getString("movement"));
            functions.get(6).setData(jsonObject.getString("calories"));
            functions.get(7).setData(jsonObject.getString("temp"));
            functions.get(8).setData(jsonObject.getString("hrv"));
            functions.get(9).setData(jsonObject.getString("sv"));
            functions.get(10).setData(jsonObject.getString("co"));
            functions.get(11).setData(jsonObject.getString("ci"));
            functions.get(12).setData(jsonObject.getString("svr"));
            functions.get(13).setData(jsonObject.getString("sweat"));
            Log.i("BrirenexDevice",jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void addFunctions() {
        // Arguments are the label's resource id, code name, unit, icon, two gradient colours, and
        // then either one position or an msb/lsb pair into the hex tokens.
        functions.add(new Function(
                new FunctionProperties(
                        R.string.respiratory_rate,
                        "rr",
                        "bpm",
                        R.drawable.br,
                        new String[]{"#add0ff", "#a47cff"},
                        5)));

        functions.add(new Function(
                new FunctionProperties(
                        R.string.saturation,
                        "spo2",
                        "%",
                        R.drawable.spo,
                        new String[]{"#7fffbc", "#3ec5bc"},
                        6)));

        functions.add(new Function(
                new FunctionProperties(
                        R.string.pulse,
                        "hr",
                        "bpm",
                        R.drawable.hr,
                        new String[]{"#fcc952", "#fe4b8f"},
                        7)));

        // Uses the same positions as the next entry: this one keeps the combined 16-bit value,
        // while pulse pressure turns it into a difference.
        functions.add(new BPFunction(
                new FunctionProperties(
                        R.string.blood_pressure,
                        "blood_pressure",
                        "mmhg",
                        R.drawable.bp,
                        new String[]{"#9099f5", "#f98df6"},
                        8, 9)));

        functions.add(new PPFunction(
                new FunctionProperties(
                        R.string.pulse_pressure,
                        "pp",
                        "",
                        R.drawable.pp,
                        new String[]{"#89ccee", "#6e85f4"},
                        8, 9)));

        functions.add(new Function(
                new FunctionProperties(
                        R.string.moves,
                        "movement",
                        "steps",
                        R.drawable.movement,
                        new String[]{"#33cfa5", "#44f45b"},
                        3, 4)));

        functions.add(new Function(
                new FunctionProperties(
                        R.string.calories,
                        "calories",
                        "cal",
                        R.drawable.calories,
                        new String[]{"#f48b44", "#f4af1e"},
                        1, 2)));

        // Reads single position 16, and TemperatureFunction applies its own offset and scale to
        // the parsed value.
        functions.add(new TemperatureFunction(
                new FunctionProperties(
                        R.string.temperature,
                        "temp",
                        "c",
                        R.drawable.temperature,
                        new String[]{"#22d8b0", "#58b6f3"},
                        16)));

        functions.add(new Function(
                new FunctionProperties(
                        R.string.heart_rate_variability,
                        "hrv",
                        "",
                        R.drawable.hrv,
                        new String[]{"#6fdcfa", "#b667f4"},
                        10)));

        functions.add(new Function(
                new FunctionProperties(
                        R.string.stroke_volume,
                        "sv",
                        "ml/beat",
                        R.drawable.sv,
                        new String[]{"#ff6c77", "#ff55bd"},
                        11)));

        functions.add(new COFunction(
                new FunctionProperties(
                        R.string.cardiac_output,
                        "co",
                        "l/min",
                        R.drawable.co,
                        new String[]{"#ff6c77", "#ff55bd"},
                        12)));

        functions.add(new CIFunction(
                new FunctionProperties(
                        R.string.cardiac_index,
                        "ci",
                        "l/min/m2",
                        R.drawable.ci,
                        new String[]{"#48cadf", "#d0f453"},
                        13)));

        functions.add(new Function(
                new FunctionProperties(
                        R.string.systemic_vascular_resistance,
                        "svr",
                        "sec/cm",
                        R.drawable.svr,
                        new String[]{"#fcb0b7", "#f4653e"},
                        14,15)));

        functions.add(new Function(
                new FunctionProperties(
                        R.string.sweat,
                        "sweat",
                        "mmol/l",
                        R.drawable.sweat,
                        new String[]{"#76cdb6", "#d393db"},
                        17)));

    }
}
