/*
 * Holds four strings (type, sort, sort order and query text) with getters, and converts them
 * between JSON and an Android Parcel. The JSON keys and the parcel order both run type, sort,
 * sort_order, query.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCollectionQuery implements Result {

    private final String type;
    private final String sort;
    private final String sort_order;
    private final String query;

    /**
     * Each absent key becomes an empty string, since optString defaults to that.
     */
    public ResultCollectionQuery(JSONObject jsonObject) {

        this.type = jsonObject.optString("type");
        this.sort = jsonObject.optString("sort");
        this.sort_order = jsonObject.optString("sort_order");
        this.query = jsonObject.optString("query");
    }

    /**
     * Parameters come in the order type, query, sort, sort_order, which is not the field or parcel
     * order, so callers must pass the query text second.
     */
    public ResultCollectionQuery(String type, String query, String sort, String sort_order) {
        this.type = type;
        this.sort = sort;
        this.sort_order = sort_order;
        this.query = query;

    }


    @Override
    public JSONObject getJsonObject() {
        // On a JSONException the method returns null rather than a partly filled object.
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("type", type);
            jsonObject.put("sort", sort);
            jsonObject.put("sort_order", sort_order);
            jsonObject.put("query", query);
            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }


    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(sort);
        dest.writeString(sort_order);
        dest.writeString(query);
    }

    public String getType() {
        return type;
    }

    public String getSort() {
        return sort;
    }

    public String getSort_order() {
        return sort_order;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResultCollectionQuery> CREATOR = new Creator<ResultCollectionQuery>() {
        @Override
        public ResultCollectionQuery createFromParcel(Parcel in) {
            return new ResultCollectionQuery(in);
        }

        @Override
        public ResultCollectionQuery[] newArray(int size) {
            return new ResultCollectionQuery[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel writes: type, sort, sort_order, query.
     */
    public ResultCollectionQuery(Parcel in) {
        type = in.readString();
        sort = in.readString();
        sort_order = in.readString();
        query = in.readString();

    }
}
