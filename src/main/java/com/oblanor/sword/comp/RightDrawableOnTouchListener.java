/*
 * Subclasses supply onDrawableTouch; onTouch checks, on ACTION_UP only, whether the touch x falls
 * in the strip the right drawable occupies inside the view's right padding.
 */
package com.oblanor.sword.comp;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Calls onDrawableTouch when a touch is lifted over the view's right compound drawable.
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {

	private final TextView mView;

	public RightDrawableOnTouchListener(TextView view) {
		mView = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Index 2 of getCompoundDrawables is the right drawable; with none there, every touch
		// passes through unconsumed.
		Drawable right = mView.getCompoundDrawables()[2];
		if (right != null && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() >= mView.getWidth() - mView.getPaddingRight() - right.getBounds().width()) {
			return onDrawableTouch(event);
		}
		return false;
	}

	public abstract boolean onDrawableTouch(MotionEvent event);
}
