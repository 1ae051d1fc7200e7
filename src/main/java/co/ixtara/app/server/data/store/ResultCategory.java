/*
 * Models a category with its book count, parent id, title and an array of sub-categories, and
 * converts it between JSON and an Android Parcel. The JSON constructor fills the sub-category
 * array through createSubCategories, and getJsonObject writes back the same keys, so toString
 * prints the JSON form. The private parcel constructor used by CREATOR reads fields in the order
 * writeToParcel writes them.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultCategory implements Result {
    public final int categoryId;
    public final boolean isFavorite;
    public final int numberOfBooks;
    public final int parentId;
    public final String title;
    /**
     * Left null by the two-argument constructor; the JSON constructor always sets it to a non-null
     * array.
     */
    public ResultSubCategory[] subCategories;


    public ResultCategory(int categoryId, String title) {
        this.categoryId = categoryId;
        this.title = title;
        this.numberOfBooks = 0;
        this.parentId = 0;
        this.isFavorite = false;
    }

    public ResultCategory(JSONObject jsonObject) {
        categoryId = jsonObject.optInt("category_id");
        // isFavorite is read from the "book_id" key and is true only when that value is exactly 1.
        // getJsonObject writes it back under the same key as 1 or 0.
        isFavorite = jsonObject.optInt("book_id") == 1 ? true : false;
        numberOfBooks = jsonObject.optInt("no_of_books");
        parentId = jsonObject.optInt("parent_id");
        title = jsonObject.optString("title");

        JSONArray jsonArray = jsonObject.optJSONArray("sub_categories");
        // When "sub_categories" is absent or not an array, the field gets a one-element array
        // holding a placeholder ResultSubCategory(0, "") rather than an empty array.
        if (jsonArray != null) subCategories = createSubCategories(jsonArray);
        else subCategories = new ResultSubCategory[] { new ResultSubCategory(0, "") };
    }

    private ResultCategory(Parcel in) {
        categoryId = in.readInt();
        isFavorite = in.readInt() != 0;
        numberOfBooks = in.readInt();
        parentId = in.readInt();
        title = in.readString();
        subCategories = in.createTypedArray(ResultSubCategory.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryId);
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeInt(numberOfBooks);
        dest.writeInt(parentId);
        dest.writeString(title);
        dest.writeTypedArray(subCategories, flags);
    }

    @Override
    public JSONObject getJsonObject() {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("category_id", categoryId);
            jsonObject.put("book_id", isFavorite ? 1 : 0);
            jsonObject.put("no_of_books", numberOfBooks);
            jsonObject.put("parent_id", parentId);
            jsonObject.put("title", title);

            final JSONArray jsonArray = new JSONArray();
            // A null array, as left by the two-argument constructor, still yields an empty
            // "sub_categories" array in the output.
            if (subCategories != null) {
                for (ResultSubCategory category : subCategories) {
                    jsonArray.put(category.getJsonObject());
                }
            }
            jsonObject.put("sub_categories", jsonArray);
        } catch (Exception ignored) {}

        return jsonObject;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    /**
     * Keeps the result the same length as the JSON array. It puts a placeholder
     * ResultSubCategory(0, "") at each index whose entry is not an object or has "no_of_books" of
     * zero or less. For example, [{"no_of_books":3,...}, {"no_of_books":0}] yields a parsed first
     * entry and a placeholder second entry.
     */
    private ResultSubCategory[] createSubCategories(JSONArray jsonArray) {
        final int length = jsonArray.length();
        final ResultSubCategory[] categories = new ResultSubCategory[length];

        for (int i = 0; i < length; i++) {
            JSONObject subObject = jsonArray.optJSONObject(i);
            if (subObject != null) {
                int totalNumberOfBooks = subObject.optInt("no_of_books");
                if (totalNumberOfBooks > 0) {
                    categories[i] = new ResultSubCategory(subObject);
                } else {
                    categories[i] = new ResultSubCategory(0, "");
                }
            } else {
                categories[i] = new ResultSubCategory(0, "");
            }
        }
        return categories;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResultCategory> CREATOR = new Creator<ResultCategory>() {
        @Override
        public ResultCategory createFromParcel(Parcel source) {
            return new ResultCategory(source);
        }

        @Override
        public ResultCategory[] newArray(int size) {
            return new ResultCategory[size];
        }
    };
}
