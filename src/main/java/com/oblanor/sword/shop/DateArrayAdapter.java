/*
 * Wheel adapter over a string array that draws items in gray at text size 16. Each time the base
 * class sets up an item's text view, it applies the gray colour and a sans-serif typeface again;
 * getItem just defers to the base class.
 */
package com.oblanor.sword.shop;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblanor.sword.R;
import com.oblanor.sword.wheel.adapters.ArrayWheelAdapter;

class DateArrayAdapter extends ArrayWheelAdapter<String> {
	int currentValue;
	int currentItem = 0;

	/**
	 * Constructor
	 */
	public DateArrayAdapter(Context context, String[] items) {
		super(context, items);
		
		setTextSize(16);
		setTextColor(context.getResources().getColor(
					R.color.gray));
	
	}

	@Override
	protected void configureTextView(TextView view) {
		super.configureTextView(view);
		
		view.setTextColor(context.getResources().getColor(
				R.color.gray));
		view.setTypeface(Typeface.SANS_SERIF);
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		 return super.getItem(index, cachedView, parent);
	}
}
