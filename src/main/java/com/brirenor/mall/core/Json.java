/*
 * Builds a JSON object's text with org.json from nothing, from one key and value, or from a list
 * of pairs. Any exception is printed and the method returns "", so callers get an empty string
 * instead of an error.
 */
package com.brirenor.mall.core;

import android.util.Pair;

import java.util.List;

import org.json.JSONObject;

public class Json {
    public String create(){
        String jsonString = "";
        try {
            JSONObject jsonObject = new JSONObject();
            // An empty JSONObject renders as "{}", so this overload has no input that can make it
            // fail.
            jsonString = String.valueOf(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * A null key makes put throw, so the result is "". A null value removes the key, giving
     * "{}".
     */
    public String create(String key, String value){
        String jsonString = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, value);
            jsonString = String.valueOf(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Pairs are put in list order, so a later pair with a repeated key overwrites the earlier one.
     * A null list, a null pair or a null first element throws, and the whole result becomes "".
     */
    public String create(List<Pair<String, String>> pairs){
        String jsonString = "";
        try {
            JSONObject jsonObject = new JSONObject();

            for (int i = 0; i < pairs.size(); i++){
                jsonObject.put(pairs.get(i).first, pairs.get(i).second);
            }

            jsonString = String.valueOf(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonString;
    }
}
