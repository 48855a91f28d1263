/*
 * Parses a reply body once, in the constructor, and then answers questions about it: hasError
 * looks for an "error" key in an object reply, and illegalLogin compares that message with the
 * session marker.
 */
package com.oblanor.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the server's reply envelope: a success is the payload itself (a JSON object or array), a
 * failure is {"error": message}, and a call without a valid session is {"error": "illegal_login"}.
 */
public class BCHttpResultHandler {

	private static final String ILLEGAL_LOGIN = "illegal_login";

	private final JSON result;

	public BCHttpResultHandler(String text) {
		result = (JSON) JSON.parse(text);
	}

	public boolean illegalLogin() {
		return ILLEGAL_LOGIN.equals(getErrorDescription());
	}

	public boolean hasError() {
		// An array reply never counts as an error, because only a JSONObject can carry the key.
		return result instanceof JSONObject && ((JSONObject) result).containsKey("error");
	}

	public String getErrorDescription() {
		return hasError() ? ((JSONObject) result).getString("error") : null;
	}

	public JSON getResult() {
		return result;
	}
}
