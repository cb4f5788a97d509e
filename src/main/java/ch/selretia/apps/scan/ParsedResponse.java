/*
 * Reads an OkHttp response body into a string once and closes it, keeping the status and text for
 * later use on the main thread. It can also pack both into one JSON string for the web view.
 */
package ch.selretia.apps.scan;

import android.util.Log;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class ParsedResponse {
	private Response response;
	private String body;

	ParsedResponse(Response response) {
		this.response = response;
		try {
			this.body = response.body().string();
			response.body().close();
		} catch (IOException e) {
			// On failure body stays null, and JSONObject.put with a null value leaves the body key
			// out of toJSONString's result.
			Log.i("Exception", "response cannot be a string");
		}
	}

	int getCode() {
		return this.response.code();
	}

	String getBody() {
		return this.body;
	}

	String toJSONString() {
		// Turn this into proper JSON
		JSONObject resp = new JSONObject();
		try {
			resp.put("statusCode", this.getCode());
			resp.put("body", this.getBody());
		} catch (JSONException e) {
			Log.i("JSONException", e.toString());
		}

		return resp.toString();
	}
}
