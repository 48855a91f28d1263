/*
 * Turns the elements of an array into TextViews for a wheel; a cached view is reused when it is a
 * TextView, and every view is styled with the current text size and colour.
 */
package com.oblanor.sword.wheel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items are the given array, each shown as a TextView.
 */
public class ArrayWheelAdapter<T> {

	protected Context context;
	private final T[] items;
	private int textSize = 24;
	private int textColor = 0xFF101010;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public void setTextSize(int size) {
		textSize = size;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	protected void configureTextView(TextView view) {
		// setTextSize with a plain number takes it as scaled pixels.
		view.setTextSize(textSize);
		view.setTextColor(textColor);
	}

	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (index < 0 || index >= items.length) {
			// An index outside the array yields null rather than a view.
			return null;
		}
		TextView view = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
		// String.valueOf shows a null item as the text "null".
		view.setText(String.valueOf(items[index]));
		configureTextView(view);
		return view;
	}
}
