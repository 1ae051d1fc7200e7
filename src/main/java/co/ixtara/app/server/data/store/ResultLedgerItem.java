/*
 * Represents one ledger entry: a credit or debit with amounts, status, creation time and a source
 * record, converted between JSON and an Android Parcel. The source is a ResultBook or a
 * ResultTransaction, chosen from sourceType both when parsing JSON and when reading a parcel.
 * getJsonObject and toString write the source back through its own getJsonObject.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultLedgerItem implements Result {

    public final int id;

    /**
     * The TYPE_, STATUS_ and SOURCE_TYPE_ constants name values for these fields, but neither
     * constructor checks incoming strings against them.
     */
    public final String type;
    public static final String TYPE_CREDIT = "CREDIT";
    public static final String TYPE_DEBIT  = "DEBIT";

    public final float amount;
    public final float amountUsd;

    public final String status;
    public static final String STATUS_PENDING  = "PENDING";
    public static final String STATUS_COMPLETE = "COMPLETE";
    public static final String STATUS_FAILED   = "FAILED";

    public final String created;

    public final String sourceType;
    public static final String SOURCE_TYPE_BOOK = "BOOK";
    public static final String SOURCE_TYPE_TRANSACTION = "TRANSACTION";
    public static final String SOURCE_TYPE_REWARD = "REWARD";
    public static final String SOURCE_TYPE_UNMAPPED = "UNMAPPED";

    public final Result source;

    public ResultLedgerItem(JSONObject jsonObject) {
        id        = jsonObject.optInt("id", 0);
        // A missing "type" defaults to TYPE_CREDIT, while missing status, created and source_type
        // values become empty strings.
        type      = jsonObject.optString("type", TYPE_CREDIT);
        // Amounts are narrowed from double to float, so getJsonObject later emits the widened
        // float; for example, 0.1 comes back as 0.10000000149011612.
        amount    = (float) jsonObject.optDouble("amount", 0D);
        amountUsd = (float) jsonObject.optDouble("amount_usd", 0D);
        status    = jsonObject.optString("status");
        created   = jsonObject.optString("created");
        sourceType = jsonObject.optString("source_type");
        final JSONObject sourceJsonObject = jsonObject.optJSONObject("source");
        // The case-insensitive match means "book" or "Book" builds a ResultBook. Every other
        // value, including TRANSACTION, REWARD, UNMAPPED and an empty string, builds a
        // ResultTransaction from the "source" object.
        if (sourceType.equalsIgnoreCase(SOURCE_TYPE_BOOK)) source = new ResultBook(sourceJsonObject);
        else source = new ResultTransaction(sourceJsonObject);
    }

    public ResultLedgerItem(Parcel in) {
        id         = in.readInt();
        type       = in.readString();
        amount     = in.readFloat();
        amountUsd  = in.readFloat();
        status     = in.readString();
        created    = in.readString();
        sourceType = in.readString();
        // sourceType is read before source so that it can pick the class loader, which is why
        // writeToParcel writes sourceType before source.
        source     = in.readParcelable(sourceType.equalsIgnoreCase(SOURCE_TYPE_BOOK) ? ResultBook.class.getClassLoader() : ResultTransaction.class.getClassLoader());
    }

    @Override
    public JSONObject getJsonObject() {
        final JSONObject jsonObject = new JSONObject();

        // Any exception from a put or from source.getJsonObject is ignored, leaving only the keys
        // that were put before it.
        try {
            jsonObject.put("id", id);
            jsonObject.put("type", type);
            jsonObject.put("amount", amount);
            jsonObject.put("amount_usd", amountUsd);
            jsonObject.put("status", status);
            jsonObject.put("created", created);
            jsonObject.put("source_type", sourceType);
            jsonObject.put("source", source.getJsonObject());
        } catch (Exception ignored) {}

        return jsonObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeFloat(amount);
        dest.writeFloat(amountUsd);
        dest.writeString(status);
        dest.writeString(created);
        dest.writeString(sourceType);
        dest.writeParcelable(source, flags);
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResultLedgerItem> CREATOR = new Creator<ResultLedgerItem>() {
        @Override
        public ResultLedgerItem createFromParcel(Parcel source) {
            return new ResultLedgerItem(source);
        }

        @Override
        public ResultLedgerItem[] newArray(int size) {
            return new ResultLedgerItem[size];
        }
    };
}
