/*
 * A name/value pair that is read from and written to JSON objects with the keys "name" and
 * "value". The array overload parses each element with the object overload and collects the
 * results. Any parse failure is rethrown as a RuntimeException whose message carries the offending
 * JSON text.
 */
package com.alteza.unity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One parameter of a notification action. SpaceApeActivity receives its value as an intent extra
 * under its name.
 */
public class Parameter {

    /**
     * Null when the JSON object had no "name" key.
     */
    public String name;
    public String value;

    public Parameter() {
    }

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * A null array, an action without "parameters", gives an empty list.
     */
    public static List<Parameter> fromJson(JSONArray jsParams) {
        try {
            List<Parameter> params = new ArrayList<>();
            // The null check sits in the loop condition, so a null array skips the loop and
            // returns an empty list.
            for (int i = 0; jsParams != null && i < jsParams.length(); i++) {
                // getJSONObject throws for an element that is not an object, and that error ends
                // up wrapped by the catch below.
                params.add(fromJson(jsParams.getJSONObject(i)));
            }
            return params;
        } catch (Throwable t) {
            throw new RuntimeException("Can't parse Parameters: " + jsParams, t);
        }
    }

    public static Parameter fromJson(JSONObject jsParam) {
        try {
            // The null fallback turns a missing key into a null field instead of an empty string.
            String name = jsParam.optString("name", null);
            String value = jsParam.optString("value", null);

            return new Parameter(name, value);
        } catch (Throwable t) {
            throw new RuntimeException("Can't parse Parameter: " + jsParam.toString(), t);
        }
    }

    public JSONObject toJson() {
        try {

            JSONObject param = new JSONObject();

            // With org.json, putting a null value removes the key, so null fields are left out and
            // read back as null by fromJson.
            param.put("name", name);
            param.put("value", value);

            return param;

        } catch( Throwable t ) {
            throw new RuntimeException("Can't generate Parameter", t);
        }
    }
}
