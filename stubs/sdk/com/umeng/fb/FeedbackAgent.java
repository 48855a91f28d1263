// Stand-in for the Umeng feedback library (com.umeng.fb): no feedback screen is opened.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	/**
	 * Starts nothing, while Umeng's opens its feedback conversation screen.
	 */
	public void startFeedbackActivity() {
	}
}
