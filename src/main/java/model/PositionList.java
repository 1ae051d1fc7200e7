/*
 * Parses a JSON array of [int, long] pairs into parallel lists; e.g. [[3,1200],[7,5400]] gives
 * keys [3,7] and values [1200,5400].
 */
package model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class PositionList {

    public final ArrayList keys = new ArrayList();
    public final ArrayList values = new ArrayList();

    public PositionList(JSONArray arr) {
        if (arr == null) {
            return;
        }
        try {
            for (int i = 0; i < arr.length(); i++) {
                // Both parts are read before either list changes, so a bad pair stops parsing
                // without leaving the lists different lengths.
                long value = arr.getJSONArray(i).getLong(1);
                this.keys.add(arr.getJSONArray(i).getInt(0));
                this.values.add(value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
