/*
 * Holds the message and code from a response's "status" object; a null or incomplete object gives
 * an empty message and code 0.
 */
package co.ixtara.app.server.data;

import org.json.JSONObject;

public class Status {
	private String msg;
	private int code;

	public Status(JSONObject jsonObject) {
		if (jsonObject == null) {
			jsonObject = new JSONObject();
		}
		msg = jsonObject.optString("msg");
		code = jsonObject.optInt("code");
	}

	public String getMsg() {
		return msg;
	}

	public int getCode() {
		return code;
	}
}
