/*
 * Callbacks for a BCHttpService call: a parsed payload, or a failure message.
 */
package com.oblanor.base;

import com.alibaba.fastjson.JSON;

/**
 * Receives the outcome of a BCHttpService call on the main thread.
 */
public interface BCHttpResultInterface {
	void resultHandler(JSON result);

	void faultHandler(String msg);

	void errorHandler(String msg);
}
