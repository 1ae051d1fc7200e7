/*
 * Parses one JSON response from the server into a list of Result objects plus a Status. The
 * constructor picks one of three shapes. A response with "resultType" has its "result" array,
 * object or string passed to a parseServerResult overload, which maps the lowercased type to a
 * Result class. A response with "forceUpdate" becomes a single ResultForceUpdateValues. Any other
 * object is read as a logged-in user or an error message. Fields are set in the constructor and no
 * method of the class changes them later. Two static helpers turn JSON arrays into Java arrays.
 */
package co.ixtara.app.server.data;

import co.ixtara.app.server.data.books.ResultBookAccess;
import co.ixtara.app.server.data.books.ResultBookDownload;
import co.ixtara.app.server.data.books.ResultMark;
import co.ixtara.app.server.data.books.ResultOfflineBookDownload;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.server.data.books.ResultUpdatedFile;
import co.ixtara.app.server.data.books.ResultUserBook;
import co.ixtara.app.server.data.books.ResultUuid;
import co.ixtara.app.server.data.store.ResultAuthor;
import co.ixtara.app.server.data.store.ResultAutoComplete;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultBuyIntent;
import co.ixtara.app.server.data.store.ResultCMS;
import co.ixtara.app.server.data.store.ResultCategory;
import co.ixtara.app.server.data.store.ResultCollection;
import co.ixtara.app.server.data.store.ResultCoupon;
import co.ixtara.app.server.data.store.ResultIntroductoryOffer;
import co.ixtara.app.server.data.store.ResultLedgerItem;
import co.ixtara.app.server.data.store.ResultPaymentMethod;
import co.ixtara.app.server.data.store.ResultPublisher;
import co.ixtara.app.server.data.store.ResultRating;
import co.ixtara.app.server.data.store.ResultShelf;
import co.ixtara.app.server.data.store.ResultSingleLoginToken;
import co.ixtara.app.server.data.store.ResultStoreBanner;
import co.ixtara.app.server.data.store.ResultTopOffPackage;
import co.ixtara.app.server.data.subscription.ResultSubscriptionPlan;
import co.ixtara.app.server.data.user.ResultCountry;
import co.ixtara.app.server.data.user.ResultDevice;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.data.user.ResultRegion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
	public static final String BROWSE = "browse";
	public static final String AUTO_COMPLETE = "autocomplete";
	public static final String BOOK_DOWNLOAD_v2 = "bookdownloadv2";
	public static final String BOOK_DOWNLOAD_v3 = "bookdownloadv3";
	public static final String FILE_DOWNLOAD = "downloadfile";
	public static final String STORE_COUPON = "storecoupon";
	public static final String UPDATE_USERBOOK_FILE = "updateuserbookfile";
	public static final String BOOK_ACCESS = "bookaccess";
	public static final String BUY_INTENT = "buyintent";
	public static final String INTRODUCTORY_COUPON = "introductorycoupon";
    public static final String OFFLINE_BOOK_DOWNLOAD = "offlinebookdownload";

	/**
	 * Holds the raw input only for the legacy shape. The other two shapes set it to a new empty
	 * object, so it is never null.
	 */
	public final JSONObject legacyJson;
	/**
	 * Starts empty; a missing or unusable result leaves it empty, never null.
	 */
	private ArrayList<Result> results = new ArrayList<>();
	/**
	 * Stays null for the force-update shape, which never sets it, so getStatus returns null there.
	 */
	private Status status;
	/**
	 * resultType and resultVersion are set only for the resultType shape. Otherwise they stay null
	 * and 0, and toString shows them that way.
	 */
	private String resultType;
	private int resultVersion;

    public static final String BOOK_INFO = "audiobookinfo";
    public static final String BOOK_TOC = "audiobooktoc";
	private static final String PUBLISHER = "publisher";
	private static final String AUTHOR = "author";
	private static final String BOOK = "book";
	private static final String COLLECTION = "collection";
	private static final String BALANCE = "balance";
	private static final String PAYMENT_METHOD = "paymentmethod";
	private static final String COUNTRY = "country";
	private static final String REGION = "region";
	private static final String UUID = "uuid";
	private static final String BOOKS = "books";
	private static final String DEVICE = "device";
	private static final String BANNER = "storebanners";
	private static final String CMS = "cmspage";
	private static final String SHELVES = "shelves";
	private static final String SIMILAR = "similar";

	private static final String CATEGORY = "category";
	private static final String RATING = "rating";
	private static final String SINGLE_LOGIN_TOKEN = "singlelogintoken";
	private static final String MARK = "mark";
	private static final String SUBSCRIPTION_PLAN = "subscriptionplan";
	private static final String LEDGER_ITEM = "ledgeritem";
	private static final String STATUS = "status";
	private static final String TIER = "tier";
    private static final String READING_STATS = "readingstats";
    private static final String USER_BOOK = "userbook";

	public ServerResponse(JSONObject serverResponse) {
		if (serverResponse.has("resultType")) {
			legacyJson = new JSONObject();
			// Lowercased because the case labels are lowercase and a switch on strings is
			// case-sensitive, so "Book" still maps to ResultBook.
			resultType = serverResponse.optString("resultType", "book").toLowerCase();
			resultVersion = serverResponse.optInt("resultVersion");

			// Status accepts a null object, so a missing "status" gives code 0 and an empty
			// message.
			status = new Status(serverResponse.optJSONObject("status"));
			// "result" may be an array, a single object or a plain string
			JSONArray resultsArray = serverResponse.optJSONArray("result");
			JSONObject resultsObject = serverResponse.optJSONObject("result");
			String resultsString = serverResponse.optString("result", null);
			// Order matters: optString also returns text for an array or object value.
			// resultsString is therefore non-null whenever any result is present, and the string
			// branch must be tested last.
			if (resultsArray != null) {
				final int resultsArrayLength = resultsArray.length();
				// an updated user book file comes as a single string entry
				if (resultType.equals(UPDATE_USERBOOK_FILE)) {
					// Only a one-entry array is used. Zero or several entries, or a getString
					// failure (which is only printed), leave results empty.
					if (resultsArray.length() == 1) {
						try {
							results.add(new ResultUpdatedFile(resultsArray.getString(0)));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					for (int i = 0; i < resultsArrayLength; i++) {
						// optJSONObject gives null for entries that are not objects, and those are
						// skipped, so ["x", {...}] yields one result.
						JSONObject newsObject = resultsArray.optJSONObject(i);
						if (newsObject != null) {
							results.add(parseServerResult(resultType, newsObject));
						}
					}
				}
			} else if (resultsObject != null) {
				results.add(parseServerResult(resultType, resultsObject));
			} else if (resultsString != null && (resultType.equalsIgnoreCase(STATUS)
					|| resultType.equalsIgnoreCase(SINGLE_LOGIN_TOKEN))) {
				results.add(parseServerResult(resultType, resultsString));
			}
		} else if(serverResponse.has("forceUpdate")) {
			forceUpdateParsing(serverResponse);
			legacyJson = new JSONObject();
		} else {
			// Any other object, including one with neither key, is kept as-is and parsed as
			// legacy.
			legacyJson = serverResponse;
			legacyParsing(serverResponse);
		}
	}

    /**
     * Parses a response without "resultType": a logged-in user or an error message.
     */
	private void legacyParsing(JSONObject jsonObject) {
		// Replaces the initial list with one that holds at most one entry.
		results = new ArrayList<>(1);
		if (jsonObject.has("result")) {
			// A "result" key wins over "response". optJSONObject passes null to ResultLoginUser
			// when the value is not an object.
			ResultLoginUser resultLoginUser = new ResultLoginUser(jsonObject.optJSONObject("result"));
			results.add(resultLoginUser);
		} else if (jsonObject.has("response") && jsonObject.optJSONObject("response") != null) {
			// optString gives an empty string when "error" is absent, so a ResultStatus with
			// status "" is added.
			results.add(new ResultStatus(jsonObject.optJSONObject("response")
					.optString("error")));
		}
		status = new Status(jsonObject.optJSONObject("status"));
	}

	private void forceUpdateParsing(JSONObject jsonObject) {
		results = new ArrayList<>(1);
		// The whole top-level object goes to ResultForceUpdateValues, which reads its own keys
		// from it.
		results.add(new ResultForceUpdateValues(jsonObject));
	}

	/**
	 * Only STATUS builds a ResultStatus; SINGLE_LOGIN_TOKEN and the default both build
	 * ResultSingleLoginToken. The constructor calls this overload only for those two types.
	 */
	private static Result parseServerResult(String resultType, String subjectString) {
		switch (resultType) {
			case STATUS: {
				return new ResultStatus(subjectString);
			}
			case SINGLE_LOGIN_TOKEN: {
				return new ResultSingleLoginToken(subjectString);
			}
			default: {
				return new ResultSingleLoginToken(subjectString);
			}
		}
	}

	/**
	 * Several type names share a class: for example, "similar" and "browse" both give ResultBook.
	 * Any name without a case, such as BOOK_INFO's "audiobookinfo", falls to the default and
	 * becomes a ResultUserBook.
	 */
	private static Result parseServerResult(String resultType, JSONObject subject) {
		switch (resultType) {
			case BOOK:
            case BOOKS:
            case SIMILAR:
            case BROWSE:
				return new ResultBook(subject);
			case PUBLISHER:
				return new ResultPublisher(subject);
			case AUTHOR:
				return new ResultAuthor(subject);
			case MARK:
				return new ResultMark(subject);
			case CATEGORY:
				return new ResultCategory(subject);
			case BALANCE:
				return new ResultBalance(subject);
			case COLLECTION:
				return new ResultCollection(subject);
			case PAYMENT_METHOD:
				return new ResultPaymentMethod(subject);
            case LEDGER_ITEM:
                return new ResultLedgerItem(subject);
            case TIER:
                return new ResultTopOffPackage(subject);
			case REGION:
				return new ResultRegion(subject);
			case COUNTRY:
				return new ResultCountry(subject);
            case READING_STATS:
                return new ResultReadingStats(subject);
            case RATING:
                return new ResultRating(subject);
			case DEVICE:
				return new ResultDevice(subject);
            case UUID:
                return new ResultUuid(subject);
			case BANNER:
				return new ResultStoreBanner(subject);
			case SHELVES:
				return new ResultShelf(subject);
			case CMS:
				return new ResultCMS(subject);
			case SUBSCRIPTION_PLAN:
				return new ResultSubscriptionPlan(subject);
			case BOOK_ACCESS:
				return new ResultBookAccess(subject);
			case BUY_INTENT:
				return new ResultBuyIntent(subject);
			case AUTO_COMPLETE:
				return new ResultAutoComplete(subject);
			case STORE_COUPON:
				return new ResultCoupon(subject);
			case BOOK_DOWNLOAD_v2:
            case BOOK_DOWNLOAD_v3:
            case FILE_DOWNLOAD:
				return new ResultBookDownload(subject);
            case OFFLINE_BOOK_DOWNLOAD:
                return new ResultOfflineBookDownload(subject);
			case INTRODUCTORY_COUPON:
				return new ResultIntroductoryOffer(subject);
			case USER_BOOK:
			default:
				return new ResultUserBook(subject);
		}
	}

	/**
	 * Returns the live list, not a copy, so changes made by a caller are seen by every holder of
	 * this response.
	 */
	public ArrayList<Result> getResults() {
		return results;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Shows the number of results, not their contents.
	 */
	@Override
	public String toString() {
		return "StoreServerResponse{" +
				"results=" + results.size() +
				", status=" + status +
				", resultType='" + resultType + '\'' +
				", resultVersion=" + resultVersion +
                '}';
	}

    /**
     * Null or empty input gives a zero-length array. Otherwise each entry becomes text through
     * optString, so ["a", 3] gives {"a", "3"}.
     */
    public static String[] getStringArray(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return new String[0];
        }
        String[] genresArray = new String[jsonArray.length()];
        for (int i = 0; i < genresArray.length; i++) {
            genresArray[i] = jsonArray.optString(i);
        }
        return genresArray;
    }

	/**
	 * Null or empty input gives a zero-length array. optInt turns entries it can't read as numbers
	 * into 0, so [7, "x"] gives {7, 0}.
	 */
	public static int[] getIntArray(JSONArray jsonArray) {
		if (jsonArray == null || jsonArray.length() == 0) {
			return new int[0];
		}
		int[] intArray = new int[jsonArray.length()];
		for (int i = 0; i < intArray.length; i++) {
			intArray[i] = jsonArray.optInt(i);
		}
		return intArray;
	}
}
