/*
 * Common type for parsed server results: parcelable, serializable and convertible back to JSON.
 */
package co.ixtara.app.server.data;

import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public interface Result extends Parcelable, Serializable {
	JSONObject getJsonObject();
}
