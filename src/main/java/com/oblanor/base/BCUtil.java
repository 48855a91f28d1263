/*
 * Static helpers for the network code: the one cookie store shared by all requests, a debug test
 * on the server URL, null-safe strings and two-decimal number formatting.
 */
package com.oblanor.base;

import com.oblanor.sword.Constants;

import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;

public class BCUtil {
	
	private static CookieStore _userCookie;
	private static NumberFormat nf = NumberFormat.getInstance();
	
	static {
        nf.setGroupingUsed(false); 
        nf.setMaximumFractionDigits(2);
	}
	
	public static boolean isDebug(){
		// True when the host URL contains ":3000" or ":8000", e.g. "host:8000/api"; then request
		// bodies and replies skip encryption.
		Pattern pattern = Pattern.compile(":3000|:8000");
	    Matcher match = pattern.matcher(getHostURL());
		return match.find();
	}
	
	public static CookieStore getCookie() { return _userCookie; }
	public static void setCookie(CookieStore value) { _userCookie = value; }
	
	public static String getHostURL() {
		return Constants.SERVER_URL;
	}

	public static String getNotNullString(Object str){
		return str == null ? "" : str.toString();
	}
	
	/**
	 * No grouping separators and at most two decimals: 1234.567f gives "1234.57".
	 */
	public static String get2Digital(float f) { return nf.format(f); }
	
}
