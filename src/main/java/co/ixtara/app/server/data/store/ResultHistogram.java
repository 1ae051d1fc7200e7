/*
 * Holds five counts, keyed "5" down to "1", plus a total, read from JSON or an Android Parcel and
 * written back to either. The no-argument constructor gives all zeros, and the final fields are
 * read only through the getters.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultHistogram implements Result {

    private final int rate_5;
    private final int rate_4;
    private final int rate_3;
    private final int rate_2;
    private final int rate_1;
    private final int total;

    /**
     * Reads the six ints in the order writeToParcel writes them: rate_5 down to rate_1, then
     * total.
     */
    public ResultHistogram(Parcel in) {
        this.rate_5 = in.readInt();
        this.rate_4 = in.readInt();
        this.rate_3 = in.readInt();
        this.rate_2 = in.readInt();
        this.rate_1 = in.readInt();
        this.total  = in.readInt();
    }

    /**
     * Missing keys read as 0. total comes from its own key and is not summed from the counts, so
     * {"5":3,"4":1} gives rate_5 3, rate_4 1 and total 0.
     */
    public ResultHistogram(JSONObject jsonObject) {
        this.rate_5 = jsonObject.optInt("5");
        this.rate_4 = jsonObject.optInt("4");
        this.rate_3 = jsonObject.optInt("3");
        this.rate_2 = jsonObject.optInt("2");
        this.rate_1 = jsonObject.optInt("1");
        this.total = jsonObject.optInt("total");
    }

    public ResultHistogram() {
        this.rate_5 = 0;
        this.rate_4 = 0;
        this.rate_3 = 0;
        this.rate_2 = 0;
        this.rate_1 = 0;
        this.total = 0;
    }


    @Override
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("5", rate_5);
            jsonObject.put("4", rate_4);
            jsonObject.put("3", rate_3);
            jsonObject.put("2", rate_2);
            jsonObject.put("1", rate_1);
            jsonObject.put("total", total);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay in step with the parcel constructor; swapping two writes would swap
        // those counts when the parcel is read.
        dest.writeInt(rate_5);
        dest.writeInt(rate_4);
        dest.writeInt(rate_3);
        dest.writeInt(rate_2);
        dest.writeInt(rate_1);
        dest.writeInt(total);

    }

    public int getRate_5() {
        return rate_5;
    }

    public int getRate_4() {
        return rate_4;
    }

    public int getRate_3() {
        return rate_3;
    }

    public int getRate_2() {
        return rate_2;
    }

    public int getRate_1() {
        return rate_1;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResultHistogram> CREATOR = new Creator<ResultHistogram>() {
        @Override
        public ResultHistogram createFromParcel(Parcel in) {
            return new ResultHistogram(in);
        }

        @Override
        public ResultHistogram[] newArray(int size) {
            return new ResultHistogram[size];
        }
    };
}
