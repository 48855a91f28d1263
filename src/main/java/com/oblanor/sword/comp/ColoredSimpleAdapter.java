/*
 * Keeps SimpleAdapter's binding and only sets each row's background afterwards, chosen by whether
 * the position is odd or even.
 */
package com.oblanor.sword.comp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.oblanor.sword.R;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose rows alternate between two background colours.
 */
public class ColoredSimpleAdapter extends SimpleAdapter {

	public ColoredSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Set on every call, recycled rows included, so a reused row takes the colour of its new
		// slot: position 0 white, 1 aliceblue, 2 white.
		view.setBackgroundResource(position % 2 == 0 ? R.color.white : R.color.aliceblue);
		return view;
	}
}
