/*
 * Stacks a hidden hint above a ListView that it creates itself, and watches the list's touches and
 * scrolls. mBusy blocks a new pull or fetch until a notifyDid call runs done; mPulled marks a pull
 * that went far enough to refresh on release. A refresh is requested on ACTION_UP after the finger
 * moved more than PULL_DISTANCE pixels down from a touch that began with the list at its top.
 */
package com.oblanor.sword.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Holds a ListView. Pulling the list down from its top asks the listener for a refresh, and with
 * auto fetch enabled, reaching the end asks for more; the notifyDid* calls end those states. The
 * pull hint sits above the list, not in it, so list positions are the data's.
 */
public class PullDownLstContainer extends LinearLayout {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	/**
	 * Measured in the event's raw pixels; it is not scaled by screen density.
	 */
	private static final int PULL_DISTANCE = 60;

	private final ListView mListView;
	private final TextView mHint;
	private OnPullDownListener mListener;
	/**
	 * -1 means the current touch cannot start a pull.
	 */
	private float mDownY = -1;
	private boolean mPulled;
	private boolean mBusy;
	private boolean mAutoFetchMore;

	public PullDownLstContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHint = new TextView(context);
		mHint.setGravity(Gravity.CENTER);
		mHint.setPadding(0, 10, 0, 10);
		mHint.setVisibility(GONE);
		mListView = new ListView(context);
		addView(mHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mListView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return onListTouch(event);
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Fires once the last row is on screen; mBusy stops the repeated scroll callbacks
				// from asking again until a notifyDid call comes.
				if (mAutoFetchMore && !mBusy && mListener != null && total > 0 && first + visible >= total) {
					mBusy = true;
					mListener.onMore();
				}
			}
		});
	}

	private boolean onListTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press away from the top, or while busy, records -1, so the whole gesture is
			// ignored.
			mDownY = atTop() && !mBusy ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY >= 0 && event.getY() - mDownY > PULL_DISTANCE && !mPulled) {
				mPulled = true;
				mHint.setText("松开刷新");
				mHint.setVisibility(VISIBLE);
			}
			break;
		case MotionEvent.ACTION_UP:
			mDownY = -1;
			if (mPulled) {
				mPulled = false;
				mBusy = true;
				mHint.setText("正在刷新...");
				if (mListener != null) {
					mListener.onRefresh();
				}
				// Returning true consumes the release, so the list does not treat the pull as a
				// tap on a row.
				return true;
			}
			break;
		}
		return false;
	}

	private boolean atTop() {
		// An empty list counts as at the top; otherwise the first row must be position 0, and its
		// top edge must not be scrolled above the list.
		return mListView.getChildCount() == 0
				|| (mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() >= 0);
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mListener = listener;
	}

	public ListView getListView() {
		return mListView;
	}

	public void enableAutoFetchMore(boolean enable, int index) {
		mAutoFetchMore = enable;
	}

	public void notifyDidLoad() {
		done();
	}

	public void notifyDidRefresh() {
		done();
	}

	public void notifyDidMore() {
		done();
	}

	/**
	 * All three notify calls end every state in the same way: the hint hides, and both pulling and
	 * fetching are allowed again.
	 */
	private void done() {
		mBusy = false;
		mPulled = false;
		mHint.setVisibility(GONE);
	}
}
